/*
 * Picks FAQHeadlineStyler for each markdown Heading node, passing on its level and the shared
 * font; all other nodes get MarkdownStyleChooser's default choice.
 */
package com.evviren.nyarchives.ui.main.faq

import android.graphics.Typeface
import com.evviren.nyarchives.textParser.MarkdownStyleChooser
import com.evviren.nyarchives.textParser.stylers.Styler
import org.commonmark.node.Heading
import org.commonmark.node.Node

class FAQStyleChooser(val headingFont: Typeface) : MarkdownStyleChooser() {

    override fun forNode(node: Node, baseStyle: Styler): Styler {
        return when (node) {
            is Heading -> FAQHeadlineStyler(baseStyle, node.level, headingFont)
            else -> super.forNode(node, baseStyle)
        }
    }
}
