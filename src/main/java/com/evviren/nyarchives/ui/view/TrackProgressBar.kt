/*
 * Shows a track's elapsed and remaining time as m:ss labels beside a seek bar, inflating its
 * layout into itself. Duration, played and remaining seconds are kept as three fields. Each setter
 * changes one or two of them and derives the other from the duration. It then calls updateUI,
 * which rewrites both labels and, when the duration is positive, moves the seek bar.
 * setTrackDuration also sets the seek bar's max, so progress is measured in seconds.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.PlaybackState
import com.evviren.nyarchives.playback.ProgressSeekBar
import org.koin.standalone.KoinComponent
import java.util.concurrent.TimeUnit

class TrackProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Placeholder shown in both time labels until the first update arrives.
     */
    val EMPTY_TIME = "--"

    init {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.track_progress_bar, this, true)

        // Relies on the layout's first child being a group whose first two children are the played
        // and remaining labels.
        val trackProgress = getChildAt(0) as ViewGroup
        val timePlayed = trackProgress.getChildAt(0) as TextView
        val timeRemaining = trackProgress.getChildAt(1) as TextView
        timePlayed.text = EMPTY_TIME
        timeRemaining.text = EMPTY_TIME
    }

    private var duration = 0
    private var playedSeconds = 0
    private var remainingSeconds = 0

    fun updatePlaybackState(playbackState: PlaybackState?) {
        // A null state sets everything to zero; reset is false because setTimePlayed right after
        // recomputes played and remaining seconds anyway.
        setTrackDuration(playbackState?.durationSeconds ?: 0, false)
        setTimePlayed(playbackState?.playedSeconds ?: 0)
    }

    fun setProgress(progressPercent: Int) {
        val seekTime = duration * progressPercent

        // Converts the seek bar position back to seconds by dividing by the seek bar's max, which
        // setTrackDuration sets to the duration.
        playedSeconds = seekTime / findViewById<ProgressSeekBar>(R.id.track_seek_bar).max
        remainingSeconds = duration - playedSeconds
        updateUI()
    }

    fun setTrackDuration(trackDurationSeconds: Int, reset: Boolean) {
        duration = trackDurationSeconds
        if (reset) {
            playedSeconds = 0
            remainingSeconds = trackDurationSeconds
        }
        val trackProgress = findViewById<ProgressSeekBar>(R.id.track_seek_bar)
        // Max equals the duration in seconds, so the seek bar's progress range runs from zero to
        // the track length.
        trackProgress.max = duration
        updateUI()
    }

    fun setTimePlayed(playedTimeSeconds: Int) {
        playedSeconds = playedTimeSeconds
        remainingSeconds = duration - playedSeconds
        updateUI()
    }

    fun setTimeRemaining(remainingTimeSeconds: Int) {
        remainingSeconds = remainingTimeSeconds
        playedSeconds = duration - remainingSeconds
        updateUI()
    }

    fun updateUI() {
        findViewById<TextView>(R.id.time_played).text = displayTimeFromSeconds(playedSeconds)
        findViewById<TextView>(R.id.time_remaining).text = displayTimeFromSeconds(remainingSeconds)

        // Skipped for a zero duration so the ratio never divides by zero; e.g. 30 s played of 120
        // s with max 120 gives progress 30.
        if (duration > 0) {
            val trackProgress = findViewById<ProgressSeekBar>(R.id.track_seek_bar)
            val newTrackProgress = playedSeconds.toFloat() / duration
            val newProgress = newTrackProgress * findViewById<ProgressSeekBar>(R.id.track_seek_bar).max
            trackProgress.progress = newProgress.toInt()
        }


    }

    /**
     * Prints minutes within the hour and seconds within the minute, dropping whole hours: 3725 s
     * gives 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "2:05".
     */
    fun displayTimeFromSeconds(seconds: Int): String =
            String.format("%d:%02d",
                    TimeUnit.SECONDS.toMinutes(seconds.toLong()) - TimeUnit.SECONDS.toHours(seconds.toLong()) * 60,
                    TimeUnit.SECONDS.toSeconds(seconds.toLong()) - TimeUnit.SECONDS.toMinutes(seconds.toLong()) * 60)

}
