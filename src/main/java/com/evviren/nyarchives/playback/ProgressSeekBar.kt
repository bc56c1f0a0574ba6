/*
 * SeekBar that replaces its default thumb with the progress_thumb bitmap, scaled to fit the bar's
 * height. Once the bar is inflated, it registers a pre-draw listener. On the first pre-draw pass,
 * the layout is already measured, so the listener can scale the bitmap to a square of the measured
 * height and install it as the thumb. The listener then posts its own removal. If the drawable is
 * not a BitmapDrawable, the default thumb stays.
 */
package com.evviren.nyarchives.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.SeekBar

import com.evviren.nyarchives.R

class ProgressSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        SeekBar(context, attrs, defStyleAttr) {

    /**
     * Runs just before drawing, when measuredHeight is known. It keeps firing until the posted
     * removal runs, so each pass before that scales the thumb again.
     */
    private val predrawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val thumbDrawable: Drawable? = context.getDrawable(R.drawable.progress_thumb)

            if (thumbDrawable is BitmapDrawable) {
                val thumbImage: Bitmap = thumbDrawable.bitmap
                // Square thumb sized to the bar's measured height
                val scaledThumbImage: Bitmap = Bitmap.createScaledBitmap(thumbImage, measuredHeight, measuredHeight, true)

                val scaledThumbDrawable = BitmapDrawable(context.resources, scaledThumbImage)
                scaledThumbDrawable.setBounds(0, 0, scaledThumbDrawable.intrinsicWidth, scaledThumbDrawable.intrinsicHeight)
                thumb = scaledThumbDrawable
            }

            // Removal is posted rather than done inline, so the listener is detached after this
            // pass completes.
            post {
                removeListener()
            }

            // Returning true lets the current draw pass proceed.
            return true
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        viewTreeObserver.addOnPreDrawListener(predrawListener)
    }

    private fun removeListener() {
        viewTreeObserver.removeOnPreDrawListener(predrawListener)
    }
}
