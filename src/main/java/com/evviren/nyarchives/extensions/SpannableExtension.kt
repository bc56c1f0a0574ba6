/*
 * Rescales the size-related spans of a text (absolute size, paragraph spacing, line height,
 * iframe) by one factor. It works on a subsequence covering the whole text. Each span goes through
 * its matching scale extension. Any result not equal to the original replaces it.
 */
package com.evviren.nyarchives.extensions

import android.text.Spannable
import android.text.style.AbsoluteSizeSpan
import com.evviren.nyarchives.textParser.span.IFrameSpan
import com.evviren.nyarchives.textParser.span.ParagraphLineHeight
import com.evviren.nyarchives.textParser.span.ParagraphSpacing
import com.evviren.nyarchives.textParser.span.scale

fun Spannable.scale(scale: Float): CharSequence {
    val copy = this.subSequence(0, this.length)
    // When the subsequence is not Spannable, it is returned with no span rescaled.
    if (copy is Spannable) {
        val spans = copy.getSpans(0, copy.length, Any::class.java)
        spans.forEach {
            val scaled: Any = when (it) {
                is AbsoluteSizeSpan -> it.scale(scale)
                is ParagraphSpacing -> it.scale(scale)
                is ParagraphLineHeight -> it.scale(scale)
                is IFrameSpan -> it.scale(scale)
                else -> it
            }
            // Spans whose scaled result compares equal to the original are left in place.
            if (scaled != it) {
                val start = copy.getSpanStart(it)
                val end = copy.getSpanEnd(it)
                val flags = copy.getSpanFlags(it)
                // Start, end and flags are read before removal, so the replacement covers the same
                // range with the same flags.
                copy.removeSpan(it)
                copy.setSpan(scaled, start, end, flags)
            }
        }
    }
    return copy
}
