/*
 * Layout wrapping a child SeekBar (R.id.seek_bar) that both shows and sets the music volume as a
 * 0–100 percentage. onFinishInflate does four things: it attaches a one-shot pre-draw listener to
 * resize the thumb, forwards every progress change to volumeChangeHandler as a fraction, reads the
 * music stream's maximum volume, and syncs the bar to the current volume. It also registers a
 * content observer on system settings, so external volume changes resync the bar. The observer is
 * unregistered when the view detaches.
 */
package com.evviren.nyarchives.playback

import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.SeekBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.evviren.nyarchives.R
import com.evviren.nyarchives.utils.DisplayUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class VolumeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Receives progress as a fraction from 0.0 to 1.0. While null, bar changes go nowhere.
     */
    var volumeChangeHandler: ((volume: Float) -> Unit)? = null
    /**
     * Maximum step count of STREAM_MUSIC. It stays 1 if no AudioManager is available.
     */
    private var volumeMax: Int = 1

    /**
     * Handler() binds to the looper of the thread that builds the view, so onChange is delivered
     * on that thread.
     */
    private val settingsContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            setProgressFromMusicVolume()
        }
    }

    private val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val thumbDrawable: Drawable? = context.getDrawable(R.drawable.volume_thumb)
            // The thumb is 57dp tall, and its width follows the bitmap's aspect ratio. For
            // example, a 40x80 bitmap at a density of 2 gives 114px tall and 57px wide.
            val convertedDP = this@VolumeBar.get<DisplayUtils>().convertDpToPixels(57F)

            if (thumbDrawable is BitmapDrawable) {
                val thumbImage: Bitmap = thumbDrawable.bitmap
                val scaleX = thumbDrawable.intrinsicWidth.toFloat() / thumbDrawable.intrinsicHeight
                val scaledThumbImage: Bitmap = Bitmap.createScaledBitmap(thumbImage, (convertedDP * scaleX).toInt(), convertedDP, true)

                val scaledThumbDrawable = BitmapDrawable(context.resources, scaledThumbImage)
                scaledThumbDrawable.setBounds(0, 0, scaledThumbDrawable.intrinsicWidth, scaledThumbDrawable.intrinsicHeight)
                findViewById<SeekBar>(R.id.seek_bar).thumb = scaledThumbDrawable
            }

            post {
                removePredrawListener()
            }

            return true
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.applicationContext.contentResolver.unregisterContentObserver(settingsContentObserver)
    }

    private fun removePredrawListener() {
        findViewById<SeekBar>(R.id.seek_bar).viewTreeObserver.removeOnPreDrawListener(preDrawListener)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<SeekBar>(R.id.seek_bar).viewTreeObserver.addOnPreDrawListener(preDrawListener)

        findViewById<SeekBar>(R.id.seek_bar).max = 100
        // fromUser is not checked, so progress set by setProgressFromMusicVolume also reaches the
        // handler.
        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 40 becomes 0.4.
                volumeChangeHandler?.invoke(progress.toFloat() / 100F)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
            }

        })

        // as? yields null when the service is absent, which leaves volumeMax at 1.
        val audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager != null) {
            volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        }

        setProgressFromMusicVolume()

        // The true flag also delivers changes under descendant URIs of Settings.System.
        context.applicationContext.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver)

    }

    private fun setProgressFromMusicVolume() {
        val audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager != null) {
            // Writes only when the bar's volume step differs from the stream's. For example, with
            // a max of 15, progress 40 maps to step 6; if the stream is at 9, progress becomes 60.
            if ((findViewById<SeekBar>(R.id.seek_bar).progress.toFloat() / 100F * volumeMax).toInt() != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                findViewById<SeekBar>(R.id.seek_bar).progress = ((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / volumeMax) * 100).toInt()
            }
        }
    }
}
