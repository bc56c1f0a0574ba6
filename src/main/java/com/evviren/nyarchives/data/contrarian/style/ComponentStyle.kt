/*
 * Describes how one text component is drawn and turns that description into Android spans.
 * fromJSON reads paragraph and font settings from a Klaxon JsonObject and resolves the font by
 * resource name through the Context. spans() converts the stored dp sizes to pixels with a
 * DisplayUtils fetched from Koin. It returns typeface, size, line-height and alignment spans, plus
 * a bold or italic span when set.
 */
package com.evviren.nyarchives.data.contrarian.style

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.StyleSpan
import androidx.core.content.res.ResourcesCompat
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.textParser.span.CustomTypefaceSpan
import com.evviren.nyarchives.textParser.span.ParagraphLineHeight
import com.evviren.nyarchives.utils.DisplayUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class ComponentStyle(val paragraphStyle: ParagraphStyle, val typeface: Typeface, val size: Int, val bold: Boolean, val italic: Boolean) : KoinComponent {
    /**
     * The list always starts with the same four spans, and at most one StyleSpan is added after
     * them; BOLD_ITALIC wins when both bold and italic are true.
     */
    fun spans(): MutableList<Any> {
        val displayUtils: DisplayUtils = get()
        val spans = mutableListOf<Any>(
                CustomTypefaceSpan(typeface),
                AbsoluteSizeSpan(displayUtils.convertDpToPixels(size), true),
                ParagraphLineHeight(displayUtils.convertDpToPixels(paragraphStyle.lineSpacing)),
                AlignmentSpan.Standard(paragraphStyle.alignment)
        )

        if (bold && italic) {
            spans.add(StyleSpan(Typeface.BOLD_ITALIC))
        } else if (bold) {
            spans.add(StyleSpan(Typeface.BOLD))
        } else if (italic) {
            spans.add(StyleSpan(Typeface.ITALIC))
        }
        return spans
    }

    companion object {
        private fun stringToAlignment(aligngmentString: String?): Layout.Alignment {
            // Only "right" and "center" are recognised; null or any other value, including "left",
            // gives ALIGN_NORMAL.
            return when (aligngmentString) {
                "right" -> Layout.Alignment.ALIGN_OPPOSITE
                "center" -> Layout.Alignment.ALIGN_CENTER
                else -> Layout.Alignment.ALIGN_NORMAL
            }
        }

        fun fromJSON(json: JsonObject?, context: Context): ComponentStyle? {
            if (json == null) {
                return null
            }

            // Read paragraph style
            val paragraph = json.obj("paragraph")

            // With no paragraph object or missing keys, line spacing defaults to 24 and alignment
            // to normal; likewise the font name defaults to droid, size to 12, and bold and italic
            // to false.
            val paragraphStyle = ParagraphStyle(
                    lineSpacing = paragraph?.int("lineSpacing") ?: 24,
                    alignment = stringToAlignment(paragraph?.string("alignment")))
            val fontFileName = (json.obj("font")?.string("name") ?: "droid")
            val resourceId = context.resources.getIdentifier(fontFileName, "font", context.packageName)

            // If no font loads, the whole style is null rather than falling back to another
            // typeface. A name with no font resource gives the id 0, which getFont can't take.
            val font = (if (resourceId != 0) ResourcesCompat.getFont(context, resourceId) else null) ?: return null
            return ComponentStyle(
                    paragraphStyle,
                    font,
                    json.obj("font")?.int("size") ?: 12,
                    json.obj("font")?.boolean("bold") ?: false,
                    json.obj("font")?.boolean("italic") ?: false
            )
        }
    }
}
