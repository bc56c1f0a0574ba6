/*
 * Replaces a stretch of text with a network image scaled to a given width, keeping the asset's
 * height-to-width ratio. updateImageWidth must run first: it stores the view that load and cancel
 * take their context from, then starts a Glide request whose listener stores the bitmap and
 * invalidates the view. getSize reports currentSize to layout, with the image height above the
 * baseline and spacing below it. draw paints the bitmap, or a half-transparent gray box of the
 * same size until the bitmap arrives.
 */
package com.evviren.nyarchives.textParser.span

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.text.style.ReplacementSpan
import android.util.Size
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evviren.nyarchives.data.Asset
import org.jetbrains.anko.withAlpha
import java.lang.ref.WeakReference

class AssetImageSpan(val asset: Asset, private val alignment: Int = ALIGN_CENTER) :
    ReplacementSpan() {

    companion object {
        val ALIGN_BOTTOM = 0
        var ALIGN_BASELINE = 1
            private set
        var ALIGN_CENTER = 2
            private set
    }

    private var view: WeakReference<View>? = null
    private var bitmap: Bitmap? = null
    private var image: Target<Bitmap>? = null
    /**
     * Height divided by width, so an asset 600 wide and 400 high gives about 0.667.
     */
    private var aspectRatio = 1.0f
    /**
     * Pixels reported as descent below the image; ParagraphLineHeight also writes this value.
     */
    var spacing = 1.0f

    /**
     * Starts at 0x0, so the span takes no space and the first nonzero width always triggers a
     * load.
     */
    private var currentSize = Size(0, 0)

    init {
        asset?.let {
            aspectRatio = it.height!!.toFloat() / it.width!!.toFloat()
        }
    }

    fun updateImageWidth(width: Int, itemSpacing: Int, attachedView: WeakReference<View>) {
        view = attachedView
        spacing = itemSpacing.toFloat()

        // Only a width change reloads; with ratio 0.667, width 300 gives height 200.
        if (width != currentSize.width) {
            // Dropping the old bitmap makes draw show the placeholder until the new size loads.
            bitmap = null
            // Cancel must run before load, because load replaces the image field that cancel
            // clears.
            cancel()
            val height = (width * aspectRatio).toInt()
            load(width, height)
            currentSize = Size(width, height)
            view?.get()?.postInvalidate()
        } else {
            print("Foo")
        }
    }

    /**
     * Does nothing when no view was attached or it has been collected; the request is bound to the
     * application context rather than the view.
     */
    fun load(width: Int, height: Int) {
        view?.get()?.let {
            it.context?.run {
                image = Glide.with(applicationContext)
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
                                drawable.bounds = Rect(0, 0, width, height)
                                bitmap = drawable.bitmap
                                view?.get()?.postInvalidate()
                            }
                            // Returning false lets Glide still deliver the bitmap to its target as
                            // usual.
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false keeps Glide's normal failure handling; bitmap stays
                            // null, so the placeholder remains.
                            return false
                        }

                    })
                    .submit(width, height)
            }
        }
    }

    fun cancel() {
        view?.get()?.let {
            it.context?.run {
                Glide.with(applicationContext).clear(image)
            }
        }
        image = null
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?
    ): Int {
        fontMetrics?.apply {
            // A negative ascent of the full height puts the image entirely above the baseline.
            ascent = -currentSize.height
            top = ascent

            descent = spacing.toInt()
            bottom = spacing.toInt()
        }

        return currentSize.width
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
        // Local copy of the mutable field so the null check below holds while drawing.
        val bitmap = bitmap

        val save = canvas.save()
        try {

            // Starts with the image's bottom on the line bottom. For center, with top 0, bottom
            // 260 and height 200, transY = 60 - 30 = 30, leaving 30 pixels above and below.
            var transY = bottom - currentSize.height

            if (alignment == ALIGN_BASELINE) {
                transY -= paint.fontMetricsInt.descent
            } else if (alignment == ALIGN_CENTER) {
                transY -= (bottom - top - currentSize.height) / 2
            }

            canvas.translate(x, transY.toFloat())

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0f, 0f, paint)
            } else {
                // Gray at alpha 128 marks the reserved area while no bitmap is loaded.
                paint.color = Color.GRAY.withAlpha(128)
                canvas.drawRect(
                    0f,
                    0f,
                    currentSize.width.toFloat(),
                    currentSize.height.toFloat(),
                    paint
                )
            }
        } finally {
            // Undoes the translate so later spans draw at their own position.
            canvas.restoreToCount(save)
        }

    }
}
