/*
 * Renders a soft line break as a newline styled with the wrapped styler's spans, with no prefix
 * and no spans of its own.
 */
package com.evviren.nyarchives.textParser.stylers

import android.text.Spannable
import android.text.SpannableStringBuilder

import com.evviren.nyarchives.extensions.apply

class SoftlineBreakStyler(var baseStyle: Styler): Styler {
    override val prefixString: CharSequence?
        get() = null
    /**
     * The ending is built fresh on each read, so it reflects whatever baseStyle holds at that
     * moment.
     */
    override val ending: CharSequence
        get() {
            val builder = SpannableStringBuilder("\n")
            builder.apply(calculate(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return builder
        }

    override fun calculate(): List<Any> {
        return baseStyle.calculate()
    }
}
