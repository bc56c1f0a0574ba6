/*
 * Reuses the playlist creator screen for editing. It relabels the title, subtitle and button,
 * fills the name field from the view model's current item, and focuses that field on start.
 * Submitting renames the current item instead of creating a new playlist.
 */
package com.evviren.nyarchives.ui.main.playlists

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evviren.nyarchives.R
import java.util.ArrayList

class PlaylistEditorFragment : PlaylistCreatorFragment() {

    /**
     * Passes the current item's id, which is null when there is no current item, together with the
     * typed name to editPlaylist.
     */
    override fun createPlaylist(tracks: ArrayList<String>) {
        getViewModel().editPlaylist(
            getViewModel().currentItem.value?.id,
            requireView().findViewById<EditText>(R.id.input_playlist_name).text.toString()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val item = getViewModel().currentItem.value

        requireView().findViewById<TextView>(R.id.tv_create_playlist_title).apply {
            text = getString(R.string.edit_playlist_title)
        }
        requireView().findViewById<TextView>(R.id.tv_create_playlist_subtitle).apply {
            text = getString(R.string.edit_playlist_subtitle)
        }
        requireView().findViewById<EditText>(R.id.input_playlist_name).apply {
            // With no current item this passes null, which leaves the field empty.
            setText(item?.title)
        }
        requireView().findViewById<Button>(R.id.btn_create).apply {
            text = getString(R.string.edit)
        }
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<EditText>(R.id.input_playlist_name).apply{
            requestFocus()
        }
    }
}
