package com.evviren.nyarchives.ui.main.playlists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.main.details.playlistDetails.PlaylistDetailsFragment

import org.koin.android.viewmodel.ext.android.getViewModel

/**
 * The playlists section: the user's playlists and the curated ones, newest first. The view model
 * is the navigator's, so the screens pushed over this one share it.
 */
open class PlaylistsFragment : Fragment(), NYStyledToolbar {

    override val toolbarStyle: ToolbarStyle
        get() = ToolbarStyle.clearToolbarWithTitle(R.string.menu_playlists, isRoot = true)

    fun getViewModel(): PlaylistViewModel = requireParentFragment().getViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.playlists_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is set before observing, since the observers skip updates without one.
        view.findViewById<RecyclerView>(R.id.rv_playlist_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = PlaylistAdapter().apply { onItemSelected = { onPlaylistSelected(it) } }
        }
        view.findViewById<View>(R.id.btn_create_playlist).setOnClickListener {
            // The creator gets this screen's arguments: the tracks to add and whether to return.
            PlaylistCreatorFragment().apply { arguments = this@PlaylistsFragment.arguments }
                .show(requireFragmentManager(), "createPlaylist")
        }
        observePlaylists()
        getViewModel().fetchPlaylists()
    }

    open fun observePlaylists() {
        val observer = Observer<MutableList<Playlist>> {
            val adapter = view?.findViewById<RecyclerView>(R.id.rv_playlist_list)?.adapter as? PlaylistAdapter ?: return@Observer
            val items = getViewModel().items.value.orEmpty() + getViewModel().defaultItems.value.orEmpty()
            adapter.data = items.sortedWith(CreatedAtDescendingComparator())
        }
        getViewModel().items.observe(viewLifecycleOwner, observer)
        getViewModel().defaultItems.observe(viewLifecycleOwner, observer)
    }

    open fun onPlaylistSelected(playlist: Playlist) {
        PlaylistDetailsFragment.showForId(playlist.id, playlist.type == "default-playlist")
    }
}
