/*
 * Adds space below paragraph lines by setting bottom and descent to top plus twice the height,
 * scaled by density. Unless isPargraphTag is set, the change applies only to lines that end in a
 * newline, and the final line is skipped. Lines holding an AssetImageSpan are never changed.
 */
package com.evviren.nyarchives.textParser.span

import android.graphics.Paint
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LineHeightSpan
import com.evviren.nyarchives.utils.DisplayUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class ParagraphSpacing(val height: Float) : LineHeightSpan.WithDensity, KoinComponent {
    companion object {
        private var proportion = 0f
    }

    var isPargraphTag = false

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
        val spanned = text as? Spanned

        // Height 8 at density 2 gives 32 pixels.
        var totalHeight = (height * 2)

        val displayUtils: DisplayUtils = get()

        if (paint != null) {
            totalHeight *= paint.density
        }

        if (!isPargraphTag) {
            if (text == null) {
                return
            }
            // With text length 100, a line ending at 50 needs a newline as its last character, end
            // 100 returns, and end 99 falls through.
            if (end < text.length - 1) {
                // check if there *should* be a line break because it's not the last line
                if (!(text.get(end - 1).equals('\n'))) {
                    return
                }

            } else {
                if (end > text.length - 1) {
                    return
                }
            }
        }

        spanned?.let {
            val spans = it.getSpans(start, end, AssetImageSpan::class.java)
            displayUtils.convertPixelsToDp(height)

            if (spans.isNotEmpty()) {
                return
            }
        }

        fontMetrics?.apply {
            // Both become top plus totalHeight, measured from the baseline like the other metrics.
            bottom =
                (fontMetrics.top + totalHeight).toInt()
            descent = bottom
        }

    }
}
