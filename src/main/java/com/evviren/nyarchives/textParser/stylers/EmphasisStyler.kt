/*
 * Wraps another styler and appends an italic StyleSpan to its spans, without checking whether one
 * is already present.
 */
package com.evviren.nyarchives.textParser.stylers

import android.graphics.Typeface
import android.text.style.StyleSpan

class EmphasisStyler(var baseStyle: Styler): Styler {
    override val prefixString: CharSequence? = null
    override val ending: CharSequence? = null
    override fun calculate(): List<Any> {
        val spans = baseStyle.calculate().toMutableList()
        spans.add(StyleSpan(Typeface.ITALIC))
        return spans
    }
}
