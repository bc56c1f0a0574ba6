/*
 * Turns an inline CSS-like declaration string into spans layered over a base styler's spans. The
 * string is parsed into a map with lowercase keys and values. Construction reads width and height
 * from that map once, while each calculate call re-parses style, takes the base spans and swaps in
 * replacements for the properties it knows. Converting a size fetches DisplayUtils from Koin, so
 * Koin must be started before a CSStyler is built with width or height, or calculated with a size
 * property.
 */
package com.evviren.nyarchives.textParser.stylers

import android.graphics.Typeface
import android.text.Layout
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.StyleSpan
import com.evviren.nyarchives.textParser.span.ParagraphLineHeight
import com.evviren.nyarchives.utils.DisplayUtils
import com.evviren.nyarchives.utils.Measurement
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class CSStyler(var style: String,  var baseStyle: Styler): Styler,
    KoinComponent {
    override val prefixString: CharSequence? = null
    override val ending: CharSequence? = null

    /**
     * Converted values of the width and height keys, or null when the key is absent. They are set
     * only in init, so later changes to style do not update them; HorizontalRuleStyler reads them.
     */
    var width: Int? = null
    var height: Int? = null

    companion object {
        // Strips whitespace and quote characters around keys and values
        private val trimmer: (Char) -> Boolean = { char ->
            char.isWhitespace() || char == '"' || char == '\'' || char == '`'
        }
    }

    init {
        val stylesDic = styleToDictionary()

        width = when(stylesDic.containsKey("width")) {
            true-> {
                val value = stylesDic["width"]
                if (value != null) {
                    sizeToDp(value)
                } else {
                    null
                }
            }
            false-> null
        }
        height = when(stylesDic.containsKey("height")) {
            true-> {
                val value = stylesDic["height"]
                if (value != null) {
                    sizeToDp(value)
                } else {
                    null
                }
            }
            false-> null
        }
    }

    override fun calculate(): List<Any> {
        return calculateSpans()
    }

    private fun styleToDictionary(): Map<String, String> {
        // A declaration without a colon, such as a blank one after a stray semicolon, is skipped.
        // Text after a second colon is dropped. Keys and values are lowercased. For a duplicate
        // key, the last one wins.
        return style.trim().split(";").filter { it.contains(":") }
            .map {
                val keyAndValue = it.split(":")
                Pair( keyAndValue[0].trim(trimmer).toLowerCase(), keyAndValue[1].trim(trimmer).toLowerCase())
            }.toMap()
    }

    private fun styleSpan(style: String): StyleSpan? {
        return when(style) {
            "italic"-> italicSpan()
            "bold"-> boldSpan()
            else-> null
        }
    }

    private fun  absoluteSizeSpan(size: String): AbsoluteSizeSpan {
        return AbsoluteSizeSpan(sizeToDp(size), true)
    }

    private fun lineHeightSpan(size: String): ParagraphLineHeight {
        return ParagraphLineHeight(sizeToDp(size))
    }

    /**
     * Measurement parses the text, and DisplayUtils.convertDpToPixels turns its calculated value
     * into an Int; DisplayUtils is looked up from Koin on every call.
     */
    private fun sizeToDp(size: String): Int {
        val measurement: Measurement = Measurement(size)
        val displayUtils: DisplayUtils = get()
        return displayUtils.convertDpToPixels(measurement.calculatedValue())
    }

    private fun alignmentSpan(alignment: String): AlignmentSpan {
        // 'right' maps to ALIGN_OPPOSITE, the trailing edge; 'left', 'justify' or any unknown
        // value falls to ALIGN_NORMAL.
        return when (alignment) {
            "center" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
            "right" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
            else -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL) // Default to 'left' alignment
        }
    }

    private fun italicSpan(): StyleSpan {
        return StyleSpan(Typeface.ITALIC)
    }

    private fun boldSpan(): StyleSpan {
        return StyleSpan(Typeface.BOLD)
    }

    /**
     * Each recognised key first removes base spans of the same kind, so the style overrides rather
     * than stacks; unknown keys are ignored. Example: base [bold, italic] with 'font-style:
     * normal; font-weight: bold' drops the italic, then drops and re-adds bold, giving [bold].
     */
    private fun calculateSpans(): List<Any> {
        val spans = baseStyle.calculate().toMutableList()
        val dictionary = styleToDictionary()
        val newSpans = mutableListOf<Any>()
        dictionary.forEach { entry->
            when (entry.key) {
                "text-align"-> {
                    spans.removeAll { it is AlignmentSpan }
                    spans.add(alignmentSpan(entry.value))
                }
                "line-height"-> {
                    spans.removeAll { it is ParagraphLineHeight }
                    spans.add(lineHeightSpan(entry.value))
                }
                "font-size"-> {
                    spans.removeAll { it is AbsoluteSizeSpan }
                    spans.add(absoluteSizeSpan(entry.value))
                }
                "font-style"-> {
                    // Only spans whose style is exactly ITALIC are removed, so a BOLD_ITALIC
                    // StyleSpan from the base survives; any value other than 'italic' clears
                    // inherited italic.
                    spans.removeAll { it is StyleSpan && it.style == Typeface.ITALIC }
                    if (entry.value == "italic") {
                        spans.add(italicSpan())
                    }
                }
                "font-weight" -> {
                    spans.removeAll { it is StyleSpan && it.style == Typeface.BOLD }
                    if (entry.value == "bold") {
                        spans.add(boldSpan())
                    }
                }
            }
        }
        return spans
    }

}
