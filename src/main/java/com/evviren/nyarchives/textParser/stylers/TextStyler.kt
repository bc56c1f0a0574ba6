/*
 * Passes plain text through with the wrapped styler's spans unchanged and no prefix or ending.
 */
package com.evviren.nyarchives.textParser.stylers

class TextStyler(var baseStyle: Styler): Styler {
    override fun calculate(): List<Any> {
        return baseStyle.calculate()
    }
    override val prefixString: CharSequence?
        get() = null
    override val ending: CharSequence?
        get() = null
}
