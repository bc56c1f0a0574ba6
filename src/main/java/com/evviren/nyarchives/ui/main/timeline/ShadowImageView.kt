package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.ImageView

/**
 * An ImageView that draws a soft shadow, blurred by the blur radius, under its image. The radius
 * is kept free around the image as padding so the shadow shows.
 */
class ShadowImageView(context: Context) : ImageView(context) {
    private var blurRadius = 0f
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(128, 0, 0, 0) }

    init {
        // The blur mask filter draws only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setBlurRadius(radius: Float) {
        blurRadius = radius
        shadowPaint.maskFilter = if (radius > 0) BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) else null
        val padding = (radius / 2).toInt()
        setPadding(padding, padding, padding, padding)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val image = drawable
        if (blurRadius > 0 && image != null && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            // The image's own frame, as the image matrix places it inside the padding.
            val frame = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
            imageMatrix.mapRect(frame)
            frame.offset(paddingLeft.toFloat(), paddingTop.toFloat() + blurRadius / 4)
            canvas.drawRect(frame, shadowPaint)
        }
        super.onDraw(canvas)
    }
}
