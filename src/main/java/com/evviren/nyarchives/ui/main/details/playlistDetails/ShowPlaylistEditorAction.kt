/*
 * Opens the playlist editor as a dialog fragment under the tag "editPlaylist", shown through the
 * given FragmentManager.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import androidx.fragment.app.FragmentManager

import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.ui.main.playlists.PlaylistEditorFragment

internal class ShowPlaylistEditorAction(private val fragManager: FragmentManager, private val item: Playlist?, private val fragment: PlaylistDetailsFragment) : () -> Unit {
    override fun invoke() {
        PlaylistEditorFragment().let { it.show(fragManager, "editPlaylist") }
    }
}
