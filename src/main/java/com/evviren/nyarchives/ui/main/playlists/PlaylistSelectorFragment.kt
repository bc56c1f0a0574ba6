/*
 * Reuses the playlists screen as a picker. It lists non-default playlists newest first. On
 * selection, it adds the track ids from the fragment arguments to that playlist, shows a
 * confirmation toast and pops the current navigator.
 */
package com.evviren.nyarchives.ui.main.playlists

import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

class PlaylistSelectorFragment: PlaylistsFragment() {

    override fun observePlaylists() {
        getViewModel().items.observe(viewLifecycleOwner, Observer { data ->
            data?.let {
                requireView().findViewById<RecyclerView>(R.id.rv_playlist_list).run {
                    // Updates are dropped while the list has no adapter yet.
                    if (adapter == null) return@Observer
                    (this.adapter as PlaylistAdapter).data = data.filter { it.type != "default-playlist"}.sortedByDescending { it.createdAt }.toMutableList()
                }
            }
        })
    }

    override fun onPlaylistSelected(playlist: Playlist) {
        val trackIds = arguments?.getStringArrayList(context?.getString(R.string.EXTRA_PLAYLIST_TRACK_IDS))
        // Missing arguments or a missing key yield an empty list of track ids.
        getViewModel().addToPlaylist(playlist.id, trackIds ?: emptyList())
        Toast.makeText(context, context?.getString(R.string.added_to_playlist, playlist.title), Toast.LENGTH_SHORT).show()
        SectionNavigationFragment.currentNavigator?.get()?.pop()
    }

    /**
     * Clear toolbar titled with the add-to-playlist string.
     */
    override val toolbarStyle: ToolbarStyle get() {
        return ToolbarStyle.clearToolbarWithTitle(R.string.add_to_playlist)
    }

}
