/*
 * Lays out and draws one block of styled text as a single StaticLayout. layout scales the
 * markdown, lets image, iframe and horizontal rule spans resize themselves to the given width,
 * then builds one layout over the whole text and returns its measured height. draw paints that
 * layout only when this component's frame intersects the region being updated.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Spannable
import android.text.StaticLayout
import android.view.View
import com.evviren.nyarchives.extensions.measuredHeight
import com.evviren.nyarchives.extensions.scale
import com.evviren.nyarchives.textParser.span.AssetImageSpan
import com.evviren.nyarchives.textParser.span.HorizontalRuleSpan
import com.evviren.nyarchives.textParser.span.IFrameSpan
import org.jetbrains.anko.withAlpha
import java.lang.ref.WeakReference

class ContrairanTextComponent(view : WeakReference<View>, markdown: Spannable): ContrarianMarkdownComponent(view,markdown) {
    var debug = false
    override fun layout(scale: Float, width: Int,articleMetrics : ArticleMetrics): Int {
        // Spans are adjusted on scaledText, the result of scaling, and not on markdown itself, so
        // each layout pass starts again from the unscaled source.
        scaledText = markdown.scale(scale) as Spannable
        scaledText.getSpans(0, scaledText.length, Any::class.java).forEach {
            if (it is AssetImageSpan)
                it.updateImageWidth(width,articleMetrics.spacing,view)
            else if (it is IFrameSpan) {
                it.updateForWidth(width)
            } else if (it is HorizontalRuleSpan) {
                it.updateForWidth(width, scale)
            }
        }
        // The whole text goes into one layout, so after layout staticLayouts holds exactly one
        // entry, which draw takes with firstOrNull.
        val layout = createStaticLayout(scaledText,width, 0, scaledText.length,false)
        val height = layout.measuredHeight
        staticLayouts = listOf(layout)
        return height
    }

    override fun draw(canvas: Canvas, updateFrame: Rect) {
        if (Rect.intersects(updateFrame, frame)) {
            // Saving here and restoring to this count keeps the translate and the debug paint from
            // leaking into later drawing on the same canvas.
            val restoreCount = canvas.save()
            canvas.translate(0f, 0f)
            // With debug on, a translucent red box marks the frame's width and height behind the
            // text.
            if (debug) {
                val paint = Paint()
                paint.color = android.graphics.Color.RED.withAlpha(64)
                canvas.drawRect(0f,0f,frame.width().toFloat(),frame.height().toFloat(),paint)
            }
            staticLayouts.firstOrNull()?.draw(canvas)
            canvas.restoreToCount(restoreCount)
        }
    }
}
