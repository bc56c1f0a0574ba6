/*
 * Binds a list of playlists to RecyclerView cells, each showing a title, a user name, a date and
 * an art grid. Assigning a new list redraws every row. Tapping a row passes its playlist to the
 * optional onItemSelected callback.
 */
package com.evviren.nyarchives.ui.main.playlists

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.ui.main.details.playlistDetails.PlaylistArtGrid

class PlaylistAdapter: RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

    /**
     * The setter logs the new list and calls notifyDataSetChanged, so any assignment refreshes all
     * rows rather than only the changed ones.
     */
    var data: List<Playlist> = mutableListOf()
        set(value) {
            field = value
            Log.d("Playlist", "PlaylistAdapter data: $value")
            notifyDataSetChanged()
        }

    var onItemSelected: ((Playlist) -> Unit)? = null

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        private val name = view.findViewById<TextView>(R.id.tv_playlist_name)
        private val creator = view.findViewById<TextView>(R.id.tv_playlist_creator)
        private val createdAt = view.findViewById<TextView>(R.id.tv_playlist_created_at)
        private val artGrid =
            view.findViewById<PlaylistArtGrid>(R.id.cell_art_grid)

        fun bind(item: Playlist) {
            name.text = item.title
            creator.text = item.userName
            // The month is shown plus one and the text is laid out as month/day/year, so a month
            // value of 0 prints as 1.
            createdAt.text =
                "${item.displayDate.month + 1}/${item.displayDate.day}/${item.displayDate.year}"
            artGrid.refreshArt(item.assetIds)
            creator.isSelected = true
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.playlist_details_cell, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.bind(item)
        // The listener is set on every bind so that it captures this row's current item. If no
        // callback is set, taps do nothing.
        holder.itemView.setOnClickListener { onItemSelected?.invoke(item) }
    }

    override fun getItemCount(): Int = data.size
}
