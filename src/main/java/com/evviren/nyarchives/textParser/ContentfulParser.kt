/*
 * Turns a source string of HTML mixed with markdown into one styled Spannable. decode() first
 * rewrites blank lines as empty paragraphs, then parses the text as a Jsoup body fragment and
 * walks the node tree with parseElement. Each node passes a Styler down to its children, and a
 * node's own style attribute wraps the inherited one in a CSStyler. Text nodes go to
 * MarkdownParser, while hr and iframe elements each become one placeholder character that carries
 * a custom span. cancel() sets a flag that is checked before and after every node, and the flag is
 * never reset, so every later decode() also throws ParserCancelled.
 */
package com.evviren.nyarchives.textParser

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned

import com.evviren.nyarchives.data.contrarian.style.ComponentStyle
import com.evviren.nyarchives.extensions.apply
import com.evviren.nyarchives.extensions.hasNextSibling
import com.evviren.nyarchives.extensions.isNextSiblingName
import com.evviren.nyarchives.extensions.isParentName
import com.evviren.nyarchives.textParser.span.HorizontalRuleSpan
import com.evviren.nyarchives.textParser.span.IFrameSpan
import com.evviren.nyarchives.textParser.stylers.CSStyler
import com.evviren.nyarchives.textParser.stylers.ComponentStyler
import com.evviren.nyarchives.textParser.stylers.Styler

import java.util.Locale

import org.jsoup.Jsoup
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.safety.Whitelist

class ContentfulParser (var sourceString: String, var style: ComponentStyle?, var markdownStyleChooser: MarkdownStyleChooser = MarkdownStyleChooser()) {
    var customMarkdownStyleChooser: ((Node, Styler) -> Styler?)? = null
    private var isCancelled = false

    fun cancel() {
        isCancelled = true
    }

    fun decode(): Spannable {
        val stringBuilder = SpannableStringBuilder("")
        val styler = ComponentStyler(style)

        Whitelist.relaxed().addAttributes("p","style")
        // A blank line becomes an empty paragraph element, so it produces a newline through
        // carriageReturn; for example, "a\n\nb" becomes "a<p></p>b".
        var output = sourceString.trim()
                .replace("\n\n", "<p></p>")
                .replace("<p/>","</p>")
        val document = Jsoup.parseBodyFragment(output)
        document.outputSettings().apply {
            outline(true)
            prettyPrint(false)
        }
        document.body()?.let { body ->
            stringBuilder.append(body.parseElement(styler))
        }

        // Trimming removes the leading and trailing whitespace, including a final newline from a
        // paragraph. SpannableStringBuilder.trim() returns a subSequence, which is itself a
        // SpannableStringBuilder, so the cast holds.
        return stringBuilder.trim() as Spannable
    }

    /**
     * Builds the node's output in a fixed order: the node's own content, then each child rendered
     * with this node's styler, then a newline if the node is followed by a sibling.
     */
    private fun Node.parseElement (inheritedStyle: Styler): SpannableStringBuilder {
        val node = this
        var style = inheritedStyle
        val attributes = node.attributes()
        var stringBuilder = SpannableStringBuilder()

        val styleAttribute = attributes["style"] ?: ""
        if(isCancelled) {
            throw ParserCancelled()
        }
        // The wrapped styler replaces the inherited one for this node and everything under it.
        if(styleAttribute.isNotEmpty()) {
            style = CSStyler(styleAttribute,style)
        }

        // Element nodes other than hr and iframe add no text of their own; only their children and
        // the trailing newline contribute.
        when (node.nodeName().lowercase(Locale.getDefault())) {
            "hr" -> stringBuilder = node.addHorizontalRule(style, stringBuilder)
            "iframe" -> stringBuilder = node.addIFrame(stringBuilder)
            else -> if(node is TextNode) stringBuilder = node.handleTextNode(style, stringBuilder)
        }

        for(childNode in node.childNodes()){
            stringBuilder.append(childNode.parseElement(style))
        }

        // Only p and br add a newline, and only when a sibling follows, so "<p>a</p><p>b</p>"
        // gives "a\nb" with no newline after "b".
        if(node.hasNextSibling()) {
            stringBuilder.append(node.nodeName().carriageReturn(style))
        }
        if(isCancelled) {
            throw ParserCancelled()
        }
        return stringBuilder
    }

    private fun Node.addIFrame(stringBuilder: SpannableStringBuilder): SpannableStringBuilder {
        val node = this
        val iframespan = IFrameSpan(node.attributes())
        // The placeholder character is the only text covered by the span; the newline that follows
        // lies outside it.
        stringBuilder.append("V")
        stringBuilder.setSpan(iframespan, stringBuilder.length - 1, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        stringBuilder.append("\n")
        return stringBuilder
    }

    private fun Node.addHorizontalRule(cssStyler: Styler, stringBuilder: SpannableStringBuilder): SpannableStringBuilder {
        stringBuilder.append("H")
        // Width and height are read only when the styler in effect is a CSStyler, either from the
        // hr's own style attribute or inherited from a parent; otherwise both are null.
        val hrspan = HorizontalRuleSpan((cssStyler as? CSStyler)?.width,(cssStyler as? CSStyler)?.height)
        stringBuilder.setSpan(hrspan, stringBuilder.length - 1, stringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        stringBuilder.append("\n")
        return stringBuilder
    }

    private fun Node.handleTextNode(cssStyler: Styler, stringBuilder: SpannableStringBuilder) : SpannableStringBuilder {
        this.takeIf { it is TextNode }?.let {
            val node = it as TextNode
            val wholeText = node.wholeText

            // This condition guards the whole if/else below it, so empty and single-space text
            // nodes, such as whitespace between tags, add nothing.
            if(wholeText.isNotEmpty() && wholeText!=" ")
            // Inside a p, or before a br, one trailing newline is removed from the markdown
            // output, because carriageReturn supplies that break; without this the line break
            // would appear twice.
            if(node.isParentName("p")||node.isNextSiblingName("br")) {
                stringBuilder.append(parseMarkdown(wholeText,cssStyler).removeSuffix("\n"))
            } else {
                stringBuilder.append(parseMarkdown(wholeText,cssStyler))
            }

        }
        return stringBuilder
    }

    private fun String.carriageReturn(style: Styler) : CharSequence {
        return when {
            this == "p" || this == "br" -> {
                val stringBuilder = SpannableStringBuilder("\n")
                // The styler's spans cover just the one newline character.
                stringBuilder.apply(style.calculate(),0,1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                stringBuilder
            }
            else -> {
                ""
            }
        }
    }

    private fun parseMarkdown (string: String,cssStyler: Styler): SpannableStringBuilder {
        return MarkdownParser(
                string,
                cssStyler,
                markdownStyleChooser
        ).parse()
    }
}
