/*
 * Ends a paragraph with a newline that carries the wrapped styler's spans. It adds no prefix and
 * no spans of its own.
 */
package com.evviren.nyarchives.textParser.stylers

import android.text.Spannable
import android.text.SpannableStringBuilder

import com.evviren.nyarchives.extensions.apply

class ParagraphStyler(val baseStyle: Styler): Styler {
    override val prefixString: CharSequence?
        get() = null

    override val ending: CharSequence
        get() {
            val builder = SpannableStringBuilder("\n")
            // The range 0 to 1 covers only the single newline character.
            builder.apply(calculate(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return builder
        }

    override fun calculate(): List<Any> {
        return baseStyle.calculate().toMutableList()
    }
}
