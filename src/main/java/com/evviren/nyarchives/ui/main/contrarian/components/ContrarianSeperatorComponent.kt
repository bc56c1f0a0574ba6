package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.contrarian.ContrarianTheme
import com.evviren.nyarchives.utils.DisplayUtils

import java.lang.ref.WeakReference

import kotlin.math.max

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ContrarianSeperatorComponent(
    view: WeakReference<View>,
    val width: Int = DefaultDividerWidth,
    val height: Int = 1
) :
    ContrarianComponent(view), KoinComponent {
    lateinit var displayUtils: DisplayUtils
    /**
     * Scale from the last layout, used for dp conversion in draw; it is 1.0 until layout runs.
     */
    var drawingScale: Float = 1.0f
    init {
        // Reading the lazy delegate on the next line resolves DisplayUtils at construction instead
        // of at first draw.
        val displayUtils: DisplayUtils by inject()
        this.displayUtils = displayUtils
    }



    /**
     * Example: scale 0.5 with height 1 gives 0, raised to 1; scale 3 gives 3.
     */
    override fun layout(scale: Float, width: Int, articleMetrics: ArticleMetrics): Int {
        drawingScale = scale
        return max(1, (scale * height).toInt())
    }

    override fun draw(canvas: Canvas, updateFrame: Rect) {
        if (Rect.intersects(updateFrame, frame)) {
            val s = canvas.save()
            canvas.translate(0f, 0f)
            val paint = Paint()

            if (ContrarianTheme.isDarkMode()) {
                // Throws NullPointerException if the host view or its context is gone.
                paint.color = view.get()?.context?.resources?.getColor(R.color.dark_mode_display_color) ?: throw NullPointerException()
            } else paint.color = Color.BLACK


            val drawWidth =
                if (width == FullDividerWidth) {
                    frame.width().toFloat()
                } else {
                    displayUtils.convertDpToPixelsFloat(width.toFloat(), drawingScale)
                }
            val underlineWidth = displayUtils.convertDpToPixelsFloat(1f, drawingScale)
            // Example: frame height 10 and stroke 3 give y = 5 − 1.5 = 3.5.
            val underlineY = 0.5f * frame.height().toFloat() - 0.5f * underlineWidth

            // Example: frame width 300 and draw width 100 give a line from x 100 to x 200.
            val underlineX = 0.5f * frame.width().toFloat() - 0.5f * drawWidth

            paint.strokeWidth = underlineWidth

            canvas.drawLine(underlineX, underlineY, underlineX + drawWidth, underlineY, paint)
            canvas.restoreToCount(s)
        }
    }
}
