/*
 * Derives heading spans from a base styler: level 1 scales the first font size and
 * ParagraphLineHeight by 1.5, every level gets bold exactly once, and a newline ends the heading.
 */
package com.evviren.nyarchives.textParser.stylers

import android.graphics.Typeface
import android.text.style.AbsoluteSizeSpan
import android.text.style.LineHeightSpan
import android.text.style.StyleSpan
import com.evviren.nyarchives.extensions.replaceByType
import com.evviren.nyarchives.textParser.span.ParagraphLineHeight
import com.evviren.nyarchives.textParser.span.scale

open class HeadingStyler(val baseStyle: Styler, private val level: Int): Styler {
    override val prefixString: CharSequence? = null
    override val ending: CharSequence = "\n"
    override fun calculate(): List<Any> {
        val spans = baseStyle.calculate().toMutableList()
        val headingScale = 1.5f
        // Example: at level 1 a size of 20 becomes 30, while 15 becomes 22 because scale
        // truncates.
        var fontSpan = spans.firstOrNull { it is AbsoluteSizeSpan } as? AbsoluteSizeSpan
        if (fontSpan != null && level == 1) {
            fontSpan = fontSpan.scale(headingScale)
        }
        // If the first LineHeightSpan is not a ParagraphLineHeight, the cast gives null and line
        // height is neither scaled nor replaced.
        var height = spans.firstOrNull { it is LineHeightSpan } as? ParagraphLineHeight
        if (height != null &&  level == 1) {
            height = height?.scale(headingScale)
        }
        if (fontSpan != null) {spans.replaceByType(fontSpan)
        }
        if (height != null) {spans.replaceByType(height)
        }

        if (!spans.any { it is StyleSpan && it.style == Typeface.BOLD}) {
            spans.add(StyleSpan(Typeface.BOLD))
        }
        return spans
    }

}
