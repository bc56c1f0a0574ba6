/*
 * Shows playlist tracks as album_details_track_row rows and forwards each row's play and options
 * taps to the two callbacks given at construction, registering itself as the listener of every
 * attached row. updateNowPlaying stores the playing track id and its index. A row whose track id
 * matches swaps its index text for the player button and hands that button to
 * playerButtonController. Only the previously marked row and the new one are redrawn.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.TrackAndLyrics
import com.evviren.nyarchives.ui.main.details.albumDetails.DetailsTrackItemView
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerButtonStateController
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerImageButton

class TracksAdapter(
    private val onPlay: (item: DetailsTrackItemView) -> Unit,
    private val onOptions: (item: DetailsTrackItemView) -> Unit
) : RecyclerView.Adapter<TracksAdapter.ViewHolder>(),
    DetailsTrackItemView.DetailsTrackListener {

    /**
     * -1 means no row is marked as playing.
     */
    private var currentIndex = -1
    var nowPlaying: String? = null

    var playerButtonController: PlayerButtonStateController? = null

    /**
     * Replacing the list redraws every row but keeps currentIndex and nowPlaying unchanged.
     */
    var data = listOf<TrackAndLyrics>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private fun setCurrentIndex(value: Int) {
        // Example: moving from 2 to 5 redraws rows 2 and 5, moving from -1 to 3 redraws only row
        // 3, and setting 3 again redraws row 3 once.
        if (currentIndex != -1 && currentIndex != value) {
            notifyItemChanged(currentIndex)
        }
        if (value != -1) {
            notifyItemChanged(value)
        }
        currentIndex = value
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.album_details_track_row, parent, false) as DetailsTrackItemView
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position], position)
    }

    fun updateNowPlaying(next: Int, nowPlayingId: String?) {
        nowPlaying = nowPlayingId
        setCurrentIndex(next)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // The cast expects the row's tag to hold an Int. Detaching the marked row clears the
        // controller's button, so it does not keep a row that has left the screen.
        if (holder.view.tag as Int == currentIndex) {
            playerButtonController?.setPlayerImageButton(null)
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.view.listener = this
    }

    override fun playItem(item: DetailsTrackItemView) {
        onPlay(item)
    }

    override fun showActions(item: DetailsTrackItemView) {
        onOptions(item)
    }

    inner class ViewHolder(val view: DetailsTrackItemView) : RecyclerView.ViewHolder(view) {
        private val playerButton: PlayerImageButton = view.findViewById(R.id.player_button)
        private val indexText: TextView = view.findViewById(R.id.track_row_index)

        fun bind(item: TrackAndLyrics, index: Int) {
            view.showTrackWithIndex(item, index, false)
            // Matching is by track id, not by position, so every row with the same id shows the
            // player button.
            val isNowPlaying = item.track.trackId == nowPlaying
            // A row that does not match never clears the controller; only detaching the marked row
            // does.
            if (isNowPlaying) playerButtonController?.setPlayerImageButton(playerButton)

            indexText.visibility = if (isNowPlaying) View.INVISIBLE else View.VISIBLE
            playerButton.visibility = if (isNowPlaying) View.VISIBLE else View.INVISIBLE
        }
    }
}
