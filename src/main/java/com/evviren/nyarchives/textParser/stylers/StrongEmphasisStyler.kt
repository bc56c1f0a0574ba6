/*
 * Adds bold on top of whatever spans the wrapped styler yields, with no prefix or ending.
 */
package com.evviren.nyarchives.textParser.stylers

import android.graphics.Typeface
import android.text.style.StyleSpan

class StrongEmphasisStyler(var baseStyle: Styler): Styler {
    override fun calculate(): List<Any> {
        // Copying the base list first means appending bold leaves the base list unchanged.
        val list = baseStyle.calculate().toMutableList()
        list.add(StyleSpan(Typeface.BOLD))
        return list
    }

    override val ending: CharSequence?
        get() = null
    override val prefixString: CharSequence?
        get() = null
}
