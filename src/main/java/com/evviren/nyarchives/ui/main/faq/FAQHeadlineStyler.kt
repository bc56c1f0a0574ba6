/*
 * Heading styler that takes the base heading's spans and passes them through replaceByType with a
 * CustomTypefaceSpan built from the given font.
 */
package com.evviren.nyarchives.ui.main.faq

import android.graphics.Typeface
import com.evviren.nyarchives.extensions.replaceByType
import com.evviren.nyarchives.textParser.span.CustomTypefaceSpan
import com.evviren.nyarchives.textParser.stylers.HeadingStyler
import com.evviren.nyarchives.textParser.stylers.Styler

class FAQHeadlineStyler(baseStyle: Styler, level: Int, private val headingFont: Typeface) : HeadingStyler(baseStyle, level) {

    override fun calculate(): List<Any> {
        // toMutableList makes a new list, so the list from super is not changed.
        val nodes = super.calculate().toMutableList()
        nodes.replaceByType(CustomTypefaceSpan(headingFont))
        return nodes
    }
}
