/*
 * Attaches spans to a SpannableStringBuilder: over all of its text, over a given range, or over
 * newly appended text.
 */
package com.evviren.nyarchives.extensions

import android.text.Spannable
import android.text.SpannableStringBuilder

fun SpannableStringBuilder.spanText(span: Any): SpannableStringBuilder {
    setSpan(span, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}

fun SpannableStringBuilder.apply(spans: List<Any>, start: Int, end: Int, flag: Int) {
    spans.forEach { setSpan(it, start, end, flag) }
}

fun SpannableStringBuilder.append(text: CharSequence, spans: List<Any>) {
    // The length before appending marks where the new text begins. This keeps the spans on that
    // text only.
    val start = length
    append(text)
    apply(spans, start, start + text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
}
