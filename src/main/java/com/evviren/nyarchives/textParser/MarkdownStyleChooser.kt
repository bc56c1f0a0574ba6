/*
 * Chooses the Styler for each commonmark node by wrapping the parent's styler in a styler for that
 * node type. Node types not listed, such as the document root or images, get the parent's styler
 * back unchanged. The class and forNode are open, so a subclass can override the mapping and pass
 * it to ContentfulParser or MarkdownParser. MarkdownParser calls forNode once for every node it
 * visits, and a second time for thematic breaks.
 */
package com.evviren.nyarchives.textParser

import com.evviren.nyarchives.textParser.stylers.EmphasisStyler
import com.evviren.nyarchives.textParser.stylers.HeadingStyler
import com.evviren.nyarchives.textParser.stylers.HorizontalRuleStyler
import com.evviren.nyarchives.textParser.stylers.LinkStyler
import com.evviren.nyarchives.textParser.stylers.ParagraphStyler
import com.evviren.nyarchives.textParser.stylers.SoftlineBreakStyler
import com.evviren.nyarchives.textParser.stylers.StrongEmphasisStyler
import com.evviren.nyarchives.textParser.stylers.Styler
import com.evviren.nyarchives.textParser.stylers.TextStyler

import org.commonmark.node.Emphasis
import org.commonmark.node.Heading
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak

open class MarkdownStyleChooser {
    open fun forNode (node: Node,baseStyle: Styler): Styler {
        val style = baseStyle.let {
            when(node) {
                is Paragraph -> ParagraphStyler(baseStyle)
                is Text -> TextStyler(baseStyle)
                is SoftLineBreak -> SoftlineBreakStyler(baseStyle)
                is Emphasis -> EmphasisStyler(baseStyle)
                is StrongEmphasis -> StrongEmphasisStyler(baseStyle)
                is Link -> LinkStyler(baseStyle, node.destination)
                is Heading -> HeadingStyler(baseStyle,node.level)
                is ThematicBreak -> HorizontalRuleStyler(baseStyle)
                else -> baseStyle
            }
        }
        return style
    }
}
