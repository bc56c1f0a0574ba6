/*
 * Shows the current track's title, artist, album art and resolution label, plus a vertical bar
 * whose height tracks a 0–10 quality level. Callers push data in through updateNowPlaying,
 * updateInfo, updateQuality and updatePlaybackState, and each writes straight into the inflated
 * child views. reset clears all of them and drops the bar to zero without animation. It runs on
 * the first draw, on a null quality and when the player reaches Ready. oldLevel remembers the last
 * bar level so an unchanged level starts no new animation.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.playback.PlaybackQuality
import com.evviren.nyarchives.playback.PlaybackState
import com.evviren.nyarchives.playback.PlayerState
import java.text.DecimalFormat
import org.koin.standalone.KoinComponent

class TrackInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    KoinComponent {


    private val FULL: String = "FULL"
    private val RESOLUTION: String = "RESOLUTION"
    /**
     * Last level applied to the bar, compared in updateQualityLevel to skip repeat animations.
     * Because it starts at 0, a first request for level 0 does nothing.
     */
    private var oldLevel: Int = 0
    /**
     * Stays true until the first draw has run, which then calls reset exactly once.
     */
    private var firstPaint = true

    init {
        val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        vi.inflate(R.layout.current_track_layout, this, true)
        applyAlbumArtStyle()
    }


    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        if (firstPaint) {
            reset()
            firstPaint = false
        }
    }

    /**
     * The click handler reads the property at click time instead of capturing value, so replacing
     * one non-null listener with another needs no rebinding. Setting null also makes the art
     * unclickable.
     */
    var coverClickListener: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                findViewById<ImageView>(R.id.album_art).isClickable = true
                findViewById<ImageView>(R.id.album_art).setOnClickListener {
                    coverClickListener?.invoke()
                }
            } else {
                findViewById<ImageView>(R.id.album_art).isClickable = false
                findViewById<ImageView>(R.id.album_art).setOnClickListener(null)

            }

        }

    fun updateQuality(quality: PlaybackQuality?, animated: Boolean = true) {

        quality?.apply {
            // Both numbers must be positive to build a label; otherwise the label shows -- and the
            // bar drops to 0.
            if (sampleRate > 0 && numberBits > 0) {
                val sampleDecimal = DecimalFormat("##.#")
                sampleDecimal.minimumFractionDigits = 0
                sampleDecimal.maximumFractionDigits = 0
                // sampleRate is divided by 1000 and printed with no fraction digits, followed by a
                // backslash and the bit depth. For example, 44100 with 16 bits gives 44\16.
                var qualityString = "${sampleDecimal.format(
                        sampleRate.div(1000)
                )}\\$numberBits"
                // A quality of 10, the top of the bar's scale, wraps the label as FULL 44\16
                // RESOLUTION.
                if (this.quality == 10) {
                    qualityString = "$FULL $qualityString $RESOLUTION"
                }
                findViewById<TextView>(R.id.info_resolution_label)?.text = qualityString
                updateQualityLevel(this.quality, animated)
            } else {
                findViewById<TextView>(R.id.info_resolution_label)?.text = "--"
                updateQualityLevel(0, animated)
            }
        } ?: run {
            reset()
        }
    }


    fun updateNowPlaying(nowPlaying: NowPlaying?) {
        // A null value is ignored, so the previous track stays on screen.
        nowPlaying?.apply { this@TrackInfoView.updateInfo(nowPlaying) }
    }

    fun updateInfo(nowPlaying: NowPlaying?) {
        nowPlaying?.apply {
            findViewById<TextView>(R.id.info_artist_label)?.text = this.track.artist
            findViewById<TextView>(R.id.info_track_name_label)?.text = this.track.trackTitle
            findViewById<ImageView>(R.id.album_art)?.visibility = VISIBLE
            Glide.with(context)
                .load(this.track.imageURL)
                .into(findViewById<ImageView>(R.id.album_art)!!)
        }
    }

    fun updatePlaybackState(playbackState: PlaybackState?) {
        playbackState?.apply {
            // This update is animated by default. On Ready, the reset that follows sets the bar
            // back to 0 and clears the track info.
            updateQualityLevel(quality)
            if (playerState == PlayerState.Ready) {
                reset()
            }
        }
    }

    fun applyAlbumArtStyle() {
        val dimension =
            context?.resources?.getDimension(R.dimen.mini_player_corner_radius) ?: 0f
        findViewById<ImageView>(R.id.album_art)?.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                // Extended past the right edge by the radius so only the left corners show rounded
                outline?.setRoundRect(0, 0, view!!.width + dimension.toInt(), view.height, dimension)
            }
        }
        // Without clipping, the outline would only shape shadows, and the art would still draw
        // with square corners.
        findViewById<ImageView>(R.id.album_art)?.clipToOutline = true
    }

    private fun updateQualityLevel(level: Int, animated: Boolean = true) {
        if (oldLevel != level) {
            // Unanimated updates use a zero duration, so the bar jumps straight to its new height.
            val duration =
                if (animated) context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong() else 0L

            // Putting the pivot at the bottom edge keeps the bar anchored there while it scales.
            // Level 5 gives scaleY 0.5 (half height), and level 10 gives full height.
            findViewById<ImageView>(R.id.quality_level)
                .pivotY = findViewById<ImageView>(R.id.quality_level).height.toFloat()
            findViewById<ImageView>(R.id.quality_level)
                .animate()
                .scaleY(level / 10.0f)
                .setDuration(duration)
            oldLevel = level
            if (findViewById<ImageView>(R.id.quality_level).visibility == View.INVISIBLE) {
                findViewById<ImageView>(R.id.quality_level).visibility = View.VISIBLE
            }
        }
    }


    /**
     * Switches to the larger layout. The album art becomes a square of album_art_dimen_expanded,
     * the three labels take the expanded text size in pixels, the text column matches the art
     * height, and the resolution label is shown.
     */
    fun setExpandedDimensions() {
        setExpandedDimensions(findViewById<ConstraintLayout>(R.id.track_display))
    }

    private fun setExpandedDimensions(view: View?) {
        findViewById<ImageView>(R.id.album_art)?.layoutParams?.width =
            this.resources.getDimension(R.dimen.album_art_dimen_expanded).toInt()
        findViewById<ImageView>(R.id.album_art)?.layoutParams?.height =
            this.resources.getDimension(R.dimen.album_art_dimen_expanded).toInt()
        findViewById<TextView>(R.id.info_track_name_label)
            ?.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.track_info_text_size_expanded))
        findViewById<TextView>(R.id.info_artist_label)
            ?.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.track_info_text_size_expanded))
        findViewById<TextView>(R.id.info_resolution_label)
            ?.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.track_info_text_size_expanded))

        findViewById<LinearLayout>(R.id.player_text)?.layoutParams?.height =
            this.resources.getDimension(R.dimen.album_art_dimen_expanded).toInt()

        findViewById<TextView>(R.id.info_resolution_label)?.visibility = View.VISIBLE
    }

    /**
     * Clears the art and all three labels, then snaps the bar to 0 without animation.
     */
    private fun reset() {

        findViewById<ImageView>(R.id.album_art).setImageDrawable(null)

        findViewById<TextView>(R.id.info_track_name_label).text = null
        findViewById<TextView>(R.id.info_artist_label).text = null
        findViewById<TextView>(R.id.info_resolution_label)?.text = null

        updateQualityLevel(0, false)
    }
}
