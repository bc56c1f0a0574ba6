/*
 * Draws an asset image into the component's frame, fetching it with Glide once layout knows the
 * width. When the width differs from the current frame width, layout derives the height from the
 * asset's aspect ratio, cancels any pending request and starts a new one at that pixel size. The
 * request listener stores the bitmap and asks the host view to redraw, and draw then paints it.
 * Only URLs starting with "https" are fetched; for any other URL the bitmap stays null and nothing
 * is drawn.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evviren.nyarchives.data.Asset

import java.lang.ref.WeakReference

class ContrarianImageComponent(view: WeakReference<View>, private val asset: Asset) :
    ContrarianComponent(view) {

    /**
     * Pending Glide request, kept so cancel can clear it; null when no request is running.
     */
    private var image: Target<Bitmap>? = null
    /**
     * Bitmap from the last finished request; it stays null until the listener runs, and draw skips
     * drawing while it is null.
     */
    private var bitmap: Bitmap? = null


    /**
     * Starts an asynchronous bitmap request at the given pixel size. Nothing is requested if the
     * host view has been collected or the URL does not start with "https".
     */
    private fun load(scaledWidth: Int, scaledHeight: Int) {
        val currentView = view.get() ?: return
        if (asset.url.startsWith("https")) {
            image = Glide
                .with(currentView.context.applicationContext)
                .asBitmap()
                .load(asset.url)
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (resource != null) {
                            val drawable = BitmapDrawable(Resources.getSystem(), resource)
                            drawable.bounds = Rect(0, 0, scaledWidth, scaledHeight)
                            bitmap = drawable.bitmap
                            // postInvalidate can be called from any thread; the redraw it
                            // schedules lets draw pick up the new bitmap.
                            view.get()?.postInvalidate()
                        }
                        // Returning false lets Glide go on delivering the resource to the target
                        // as usual.
                        return false
                    }

                    // Failures also return false so Glide handles them normally; the bitmap stays
                    // null and nothing is drawn.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ) = false

                })
                .submit(scaledWidth, scaledHeight)
        }
    }


    /**
     * The reference is dropped even when the view is gone and Glide could not be called.
     */
    fun cancel() {
        view.get()?.let {
            Glide
                .with(it.context.applicationContext)
                .clear(image)

        }
        image = null

    }

    /**
     * Example: a 800×600 asset at width 400 gives 400 × 0.75 = 300, and the request is made at
     * 400×300. With an unchanged width, the frame's height is reused and no request is made. Asset
     * width and height must be non-null, or the !! operators throw.
     */
    override fun layout(scale: Float, width: Int, articleMetrics: ArticleMetrics): Int {

        val height: Int = if (width != frame.width()) {
            cancel()
            val scaledHeight = (width * (asset.height!!.toFloat() / asset.width!!)).toInt()
            load(width, scaledHeight)
            scaledHeight
        } else {
            frame.height()
        }

        return height

    }

    override fun draw(canvas: Canvas, updateFrame: Rect) {
        if (bitmap == null) return
        // The bitmap is drawn at the canvas origin at its own size, so where it lands depends on
        // the translation of the canvas passed in.
        if (Rect.intersects(frame, updateFrame)) {
            val save = canvas.save()

            val paint = Paint()
            canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
            canvas.restoreToCount(save)

        }
    }

}
