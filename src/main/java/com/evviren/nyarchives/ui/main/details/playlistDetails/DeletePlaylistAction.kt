/*
 * Offers a delete action for the playlist details screen. It opens a confirmation dialog, and only
 * when the user confirms does it delete the playlist through the fragment's view model and pop the
 * current navigator.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import androidx.fragment.app.FragmentManager

import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

internal class DeletePlaylistAction(private val fragManager: FragmentManager, private val item: Playlist?, private val fragment: PlaylistDetailsFragment) : () -> Unit {
    override fun invoke() {
        DeletePlaylistDialogFragment().apply {
            onConfirm = {
                fragment.viewModel.deletePlaylist(item?.id ?: "")
                SectionNavigationFragment.currentNavigator?.get()?.pop()
            }
        }.show(fragManager, "deletePlaylist")
    }
}
