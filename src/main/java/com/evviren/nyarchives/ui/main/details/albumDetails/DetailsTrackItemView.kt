/*
 * Shows one row of a track list: either a numbered track that reports taps to a listener, or an
 * outtake section heading. Callers choose the mode by calling showTrackWithIndex or showTitle
 * after inflation, and both set the view tag to the given index. The listener is cleared on
 * detach, so it has to be set again whenever the row is reattached.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.TrackAndLyrics

class DetailsTrackItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttributes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttributes) {

    var trackAndLyrics: TrackAndLyrics? = null
        private set
    /**
     * Stays -1 until showTrackWithIndex runs; showTitle does not change it.
     */
    var index = -1
        private set

    var listener: DetailsTrackListener? = null

    interface DetailsTrackListener {
        fun showActions(item: DetailsTrackItemView)
        fun playItem(item: DetailsTrackItemView)
    }

    fun showTrackWithIndex(trackAndLyrics: TrackAndLyrics, index: Int, foundOuttakeTracks: Boolean = false) {
        this.index = index
        this.trackAndLyrics = trackAndLyrics
        tag = index
        // The index is zero-based, so index 0 is shown as 1.
        findViewById<TextView>(R.id.track_row_index).text = (index + 1).toString()
        findViewById<TextView>(R.id.track_row_title).text = trackAndLyrics.track.title

        findViewById<LinearLayout>(R.id.title_block_layout).setOnClickListener {
            listener?.playItem(this)
        }

        findViewById<ImageButton>(R.id.lyrics_button).setOnClickListener {
            listener?.showActions(this)
        }

        // Once outtake tracks are present, the alternating row colors are flipped
        if ((index % 2 == 0 && !foundOuttakeTracks) || (foundOuttakeTracks && index % 2 != 0)) {
            // Example: without outtakes, indexes 0, 2 and 4 are shaded; with foundOuttakeTracks,
            // indexes 1, 3 and 5 are shaded instead.
            setBackgroundResource(R.color.tracklist_alternate_background)
        } else {
            setBackgroundResource(R.color.transparent)
        }
    }

    fun showTitle(title: String?, index: Int) {
        tag = index
        findViewById<ImageButton>(R.id.lyrics_button).visibility = View.GONE
        findViewById<TextView>(R.id.track_row_index).visibility = View.GONE
        // Heading rows get full width and a fixed height of 180 pixels.
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 180)
        findViewById<DetailsTrackItemView>(R.id.main_layout).layoutParams = params
        // A null title falls back to the literal "Outtakes".
        findViewById<TextView>(R.id.track_row_title).text = title ?: "Outtakes"
        findViewById<TextView>(R.id.track_row_title).setTextAppearance(context, R.style.OuttakeTitleStyle)
        // Only even indexes are shaded here; an odd index keeps whatever background the view
        // already had.
        if (index % 2 == 0) {
            setBackgroundResource(R.color.tracklist_alternate_background)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.listener = null
    }
}
