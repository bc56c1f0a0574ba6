/*
 * Forces each line of a paragraph to a fixed height scaled by screen density. Lines that hold an
 * AssetImageSpan are left alone; the height is passed on as the images' spacing instead. The
 * overload without a paint passes null, so the height is then used unscaled.
 */
package com.evviren.nyarchives.textParser.span

import android.graphics.Paint
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LineHeightSpan
import com.evviren.nyarchives.utils.DisplayUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import kotlin.math.floor

class ParagraphLineHeight(val height: Float) :
    LineHeightSpan.WithDensity, KoinComponent {
    constructor(height: Int) : this(height.toFloat())

    override fun chooseHeight(
        text: CharSequence?,
        start: Int,
        end: Int,
        spanStartV: Int,
        lineHeight: Int,
        fontMetrics: Paint.FontMetricsInt?
    ) {
        chooseHeight(text, start, end, spanStartV, lineHeight, fontMetrics, null)
    }

    override fun chooseHeight(
        text: CharSequence?,
        start: Int,
        end: Int,
        spanStartV: Int,
        lineHeight: Int,
        fontMetrics: Paint.FontMetricsInt?,
        paint: TextPaint?
    ) {
        var totalHeight = height
        if (paint != null) {
            totalHeight *= paint.density
        }

        val displayUtils: DisplayUtils = get()
        val spanned = text as? Spanned

        spanned?.let {
            val spans = it.getSpans(start, end, AssetImageSpan::class.java)
            // The height converted from pixels to dp becomes each image's descent below its
            // baseline.
            val value = displayUtils.convertPixelsToDp(height)
            spans.forEach { it.spacing = value.toFloat() }

            if (spans.isNotEmpty()) {
                return
            }
        }

        if (fontMetrics != null && text != null) {

            val asc = Math.abs(fontMetrics.ascent - fontMetrics.descent)

            // Lines before the text end take exactly totalHeight: ascent -30 with totalHeight 45
            // gives descent 15. The last line only shrinks, when totalHeight is below the text's
            // own height.
            if (end != text!!.length) {
                fontMetrics.descent = fontMetrics.ascent + floor(totalHeight.toDouble()).toInt()
            } else if (end == text.length) {
                if (totalHeight < asc) {
                    fontMetrics.descent =
                        fontMetrics.ascent + floor(totalHeight.toDouble()).toInt()
                }
            }

            fontMetrics.bottom = fontMetrics.descent
            // A height shorter than the ascent goes negative: ascent -30 and totalHeight 20 give
            // descent -10, shifted to ascent -20 and descent 0.
            if (fontMetrics.descent < 0) {
                fontMetrics.ascent -= fontMetrics.descent;
                fontMetrics.descent = 0;
                fontMetrics.bottom = 0;
            }

            // top follows ascent so the line's outer bounds match its adjusted metrics.
            fontMetrics.top = fontMetrics.ascent;
        }

    }
}
