/*
 * Draws a black filled bar in place of text, horizontally centered in a column. updateForWidth
 * must run before layout, because the bar width is capped by columnWidth, which starts at 0. The
 * height is the given height, or otherwise a line one dp thick.
 */
package com.evviren.nyarchives.textParser.span

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.ReplacementSpan
import com.evviren.nyarchives.utils.DisplayUtils
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import kotlin.math.min

class HorizontalRuleSpan(val width: Int?, val height: Int?) : ReplacementSpan(), KoinComponent {
    var scale: Float = 1.0f

    var columnWidth = 0
    var lineHeight = 1

    init {
        val displayUtils: DisplayUtils = get()
        // At construction scale is still 1, so this is one dp in pixels; updateForWidth recomputes
        // it for the real scale, with a floor of 1 pixel.
        lineHeight = displayUtils.convertDpToPixels(lineHeight, scale)
    }

    /**
     * Width 400 at scale 1.5 gives 600, capped by a 500 column to 500; a null width fills the
     * column.
     */
    fun calcualtedWidth(): Int {
        width?.let {
            return min((it * scale).toInt(), columnWidth)
        }

        return columnWidth
    }

    fun updateForWidth(newWidth: Int, scaling: Float) {
        val displayUtils: DisplayUtils = get()

        scale = scaling
        lineHeight = Math.max(displayUtils.convertDpToPixels(1, scaling), 1)
        columnWidth = newWidth
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?
    ): Int {
        // The whole rule sits above the baseline.
        val h = height ?: lineHeight
        fontMetrics?.apply {
            ascent = -h
            top = ascent
            descent = 0
            bottom = 0
        }

        return calcualtedWidth()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val save = canvas.save()
        try {
            val hei = height ?: lineHeight
            val width = calcualtedWidth()

            // Centers the bar in the reserved height and the column: hei 10 with lineHeight 2
            // gives offset 4, and column 500 with width 300 gives a 100 shift.
            val posY = top + ((hei / 2) - (lineHeight / 2))
            canvas.translate(x + ((columnWidth / 2) - (width / 2)), posY.toFloat())

            paint.style = Paint.Style.FILL
            paint.color = Color.BLACK

            val lineRect = Rect(0, 0, width, lineHeight)
            canvas.drawRect(lineRect, paint)
        } finally {
            canvas.restoreToCount(save)
        }
    }
}
