/*
 * Renders a markdown string as a SpannableStringBuilder using commonmark. parse() keeps each
 * line's leading spaces, parses the text into a syntax tree, and hands the root to parseNode.
 * parseNode asks the MarkdownStyleChooser for a styler for each node, built from its parent's
 * styler. It then appends that styler's prefix, the node's own content, its rendered children and
 * the styler's ending. Text nodes receive the styler's spans, images become an AssetImageSpan
 * placeholder, and thematic breaks become a HorizontalRuleSpan placeholder.
 */
package com.evviren.nyarchives.textParser

import android.text.SpannableStringBuilder
import android.text.Spanned

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.textParser.span.AssetImageSpan
import com.evviren.nyarchives.textParser.span.HorizontalRuleSpan
import com.evviren.nyarchives.textParser.stylers.Styler

import org.commonmark.node.Image
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

class MarkdownParser (var sourceString: String, var style: Styler, var styleChooser: MarkdownStyleChooser) {
    fun parse (): SpannableStringBuilder {
        val parser = Parser.builder().build()
        var adjustedSource = ""
        sourceString.lines().forEach {
            val leadingSpaces = it.takeWhile { char -> char == ' ' }

            //keep leading spaces by turning them into non-breaking spaces
            val newLine = if(leadingSpaces.isNotEmpty()) {
                // Commonmark decodes each &nbsp; to a non-breaking space, so indentation is kept
                // as text. It is not stripped or read as a code block, e.g. "    x" ->
                // "&nbsp;&nbsp;&nbsp;&nbsp;x".
                val newPrefix = leadingSpaces.replace(" ","&nbsp;")
                it.replaceRange(0, leadingSpaces.length, newPrefix)
            } else {
                it
            }
            // A newline is added after every line, including the last, so "a\nb" becomes "a\nb\n".
            adjustedSource+=newLine+"\n"
        }
        val node = parser.parse(adjustedSource)
        return parseNode(node,style)
    }
    fun parseNode (node: Node, style: Styler) : SpannableStringBuilder {
        val stringBuilder = SpannableStringBuilder()
        // Node types the chooser does not handle reuse the parent's styler unchanged.
        val innerStyle = styleChooser.forNode(node,style)
        innerStyle.prefixString?.let { stringBuilder.append(it) }
        if(node is Text) {
            stringBuilder.append(node.literal)
            innerStyle.calculate().forEach {
                // The spans run from index 0, so they cover the prefix as well as the literal; for
                // example, prefix "- " and text "x" give a span over all three characters.
                stringBuilder.setSpan(it,0,stringBuilder.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else if(node is Image) {
            // If Asset.withURL returns null, the image contributes no text at all.
            Asset.withURL(node.destination)?.let {
                val imagespan = AssetImageSpan(it)
                stringBuilder.append("I")
                stringBuilder.setSpan(imagespan,0,stringBuilder.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else if(node is ThematicBreak) {
            (styleChooser.forNode(node,style).calculate().firstOrNull() as? HorizontalRuleSpan)?.let {
                stringBuilder.append("T")
                stringBuilder.setSpan(it,0,stringBuilder.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        var childNode = node.firstChild
        // An Image node's children, which hold its alt text, are never rendered, and its ending is
        // skipped below as well.
        while (childNode != null && node !is Image) {
            stringBuilder.append(parseNode(childNode, innerStyle))
            childNode = childNode.next
        }
        innerStyle.ending?.let {
            if (node !is Image) {
                stringBuilder.append(it)
            }
        }
        return stringBuilder
    }
}
