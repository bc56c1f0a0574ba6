/*
 * Covers the view with thick black diagonal strokes spaced evenly apart. onSizeChanged stores a
 * size for draw to use, and draw skips everything until that size is non-zero. Each draw builds
 * one path of parallel 45° segments across a rectangle and strokes it with the shared paint.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.util.TypedValue
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * we draw diagonal black lines to cover the view.
 */

class DiagnalBackground @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    // our paint: a black, anti-aliased stroke 40dp wide
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {

        style = Paint.Style.STROKE

        // Rounded to whole pixels, so 40dp at density 2 gives 80px.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).roundToInt().toFloat()

        color = Color.BLACK
    }

    // our size, we start off with no size
    var ourSize = Size(0, 0)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Treats the pixel width and height as dp values, so the stored size is the view size
        // times the display density.
        ourSize = Size(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), resources.displayMetrics).roundToInt(),
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), resources.displayMetrics).roundToInt())
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        // no size, no work
        if (ourSize.width > 0 && ourSize.height > 0) {

            val rect = Rect(0, 0, ourSize.width, ourSize.height)

            // Grows the rectangle by half a stroke on each side, so with an 80px stroke the left
            // and top edges become -40.
            rect.inset(-(paint.strokeWidth * 0.5).toInt(), -(paint.strokeWidth * 0.5).toInt())

            // ok, I am just going to make some hyper whacky assumptions about how large this thing
            // might get.
            var length = rect.width() + rect.height()

            val path = Path().apply {

                fillType = Path.FillType.EVEN_ODD

                // Lines are spaced two stroke widths apart, divided by cos 45°: 80px gives a step
                // of about 226. delta runs up to width plus height so that the lines reach the far
                // corner.
                for (delta in (0..length).step((paint.strokeWidth * 2 / cos(PI * 0.25)).toInt())) {

                    // Each segment starts on the top edge and then moves down the right edge. It
                    // ends on the left edge and then moves along the bottom edge.
                    val beginX = (if ((delta < rect.width())) rect.left + delta else rect.right)
                    val beginY = (if ((delta < rect.width())) rect.top else delta - (rect.width() - rect.left))

                    val endX = if ((delta < rect.height())) rect.left else delta - (rect.height() - rect.left)
                    val endY = if ((delta < rect.height())) rect.top + delta else rect.bottom

                    moveTo(beginX.toFloat(), beginY.toFloat())
                    lineTo(endX.toFloat(), endY.toFloat())

                }
            }
            // Nothing is drawn when the canvas is null.
            canvas?.drawPath(path, paint)
        }
    }
}
