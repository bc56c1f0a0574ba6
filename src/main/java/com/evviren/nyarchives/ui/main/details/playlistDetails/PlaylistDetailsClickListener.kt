/*
 * Handles a tap by building the playlist through the view model and playing it. Only a failed
 * playPlaylist shows a toast, on the UI thread, and a null promise from generatePlaylist makes the
 * tap do nothing.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.view.View
import android.widget.Toast

import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi

internal class PlaylistDetailsClickListener(private val fragment: PlaylistDetailsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.viewModel.generatePlaylist()?.then { playlist ->
            fragment.musicPlayer.playPlaylist(playlist).failUi {
                Toast.makeText(fragment.context, "Unable to play this playlist", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
