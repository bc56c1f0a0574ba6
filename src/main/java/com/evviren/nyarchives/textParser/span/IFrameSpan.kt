/*
 * Reserves a 16:9 box for an embedded frame described by HTML attributes, taking its src as the
 * video address. size starts at 0x0, so updateForWidth must run before layout or the span takes no
 * space.
 */
package com.evviren.nyarchives.textParser.span

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import android.util.Size
import org.jsoup.nodes.Attributes

class IFrameSpan(var attributes: Attributes, val currentScale: Float = 1.0f): ReplacementSpan() {

    var size: Size = Size(0,0)
        private set

    /**
     * Height over width; width 640 gives height 360.
     */
    private var ratio = 0.5625f
    val id: String
        get() = videoURL.split("/").last()
    private val videoURL: String

    init {
        videoURL = attributes.get("src")
    }

    fun updateForWidth(width: Int) {
        val height = (width * ratio).toInt()
        size = Size(width, height)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?
    ): Int {
        fontMetrics?.apply {
            // The box lies entirely above the baseline.
            ascent = -size.height
            top = ascent
            descent = 0
            bottom = 0
        }

        return size.width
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
    }
}
