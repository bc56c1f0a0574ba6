/*
 * Produces a single HorizontalRuleSpan and never asks the base styler for spans. Only a CSStyler
 * base supplies width and height, copied once at construction; otherwise both stay null.
 */
package com.evviren.nyarchives.textParser.stylers

import com.evviren.nyarchives.textParser.span.HorizontalRuleSpan

class HorizontalRuleStyler(baseStyle: Styler): Styler {
    override val prefixString: CharSequence? = null
    override val ending: CharSequence? = null
    private var width: Int? = null
    private var height: Int? = null

    init {
        if (baseStyle is CSStyler) {
            width = baseStyle.width
            height = baseStyle.height
        } else {
            width = null
            height = null
        }
    }
    override fun calculate(): List<Any> {
        return listOf(HorizontalRuleSpan(width, height))
    }
}
