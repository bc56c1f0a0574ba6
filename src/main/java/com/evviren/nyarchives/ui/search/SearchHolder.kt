/*
 * SearchHolder binds a SearchElement into a playlist-style row, showing its title, a single-image
 * art grid and a date line. For News items it also shows the description and puts the byline in
 * front of the date; other types show the description in the creator field.
 */
package com.evviren.nyarchives.ui.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.DisplayDate
import com.evviren.nyarchives.ui.main.details.playlistDetails.PlaylistArtGrid
import java.util.Calendar
import java.util.Date

class SearchHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val name: TextView = itemView.findViewById(R.id.tv_playlist_name)
    private val creator: TextView = itemView.findViewById(R.id.tv_playlist_creator)
    private val createdAt: TextView = itemView.findViewById(R.id.tv_playlist_created_at)
    private val artGrid: PlaylistArtGrid = itemView.findViewById(R.id.cell_art_grid)
    private val description: TextView = itemView.findViewById(R.id.tv_description)

    fun bind(item: SearchElement) {
        val cal = Calendar.getInstance()
        // A null date falls back to the current time, so the row shows today's date.
        cal.time = item.date ?: Date()
        val displayDate = DisplayDate(
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.YEAR)
        )
        name.text = item.title
        var byLine = ""

        when  {
            // News rows hide the creator view and use the description view instead.
            item.type == Categories.News.column -> {
                creator.visibility = View.GONE
                description.visibility = View.VISIBLE
                description.text = item.description
                if(!item.byLine.isNullOrEmpty()) {
                    byLine = "${item.byLine}, "
                }
            }
            else -> {
                creator.text = item.description
            }
        }

        // The lookup runs at most once per element, because getImageId stores a non-empty id.
        val imageAssetId = if(item.imageAssetId.isNullOrEmpty()) {
            item.getImageId()
        } else {
            item.imageAssetId
        }

        artGrid.refreshArt(listOf(imageAssetId))
        // Calendar months count from zero, hence +1: March 5, 2001 with byline "Staff" prints
        // "Staff, 3/5/2001".
        createdAt.text = ("$byLine${displayDate.month + 1}/${displayDate.day}/${displayDate.year}")
        creator.isSelected = false
    }
}
