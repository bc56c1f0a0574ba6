/*
 * Appends a LinkSpan for the destination and a blue ForegroundColorSpan to the base styler's
 * spans, keeping every inherited span in place.
 */
package com.evviren.nyarchives.textParser.stylers

import android.graphics.Color
import android.text.style.ForegroundColorSpan
import com.evviren.nyarchives.textParser.span.LinkSpan

class LinkStyler(var baseStyle: Styler, val destination: String): Styler {
    override val prefixString: CharSequence? = null
    override val ending: CharSequence? = null
    override fun calculate(): List<Any> {
        val spans = baseStyle.calculate().toMutableList()
        spans.add(LinkSpan(destination))
        spans.add(ForegroundColorSpan(Color.BLUE))
        return spans
    }
}
