package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.playlists.PlaylistViewModel

import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * One playlist: its art, name and creator, play all, the options sheet and its tracks. The
 * playlist on display is the current item of the navigator's view model, so album details pushed
 * over it add their tracks to this playlist. Curated playlists can't be changed.
 */
class PlaylistDetailsFragment : Fragment(), NYStyledToolbar, KoinComponent {

    companion object {
        private const val PlaylistIdKey = "PlaylistId"
        private const val DefaultPlaylistKey = "DefaultPlaylist"

        /**
         * isDefault tells a curated playlist (read from the database) from one of the user's.
         * Does nothing when no navigator is current.
         */
        fun showForId(id: String, isDefault: Boolean) {
            SectionNavigationFragment.currentNavigator?.get()?.push(PlaylistDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(PlaylistIdKey, id)
                    putBoolean(DefaultPlaylistKey, isDefault)
                }
            })
        }
    }

    val viewModel: PlaylistViewModel by lazy { requireParentFragment().getViewModel<PlaylistViewModel>() }
    val musicPlayer: MusicPlayer = get()

    override val toolbarStyle: ToolbarStyle
        get() = ToolbarStyle.clearToolbarWithTitle(null)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.playlist_details_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val id = arguments?.getString(PlaylistIdKey)
        val isDefault = arguments?.getBoolean(DefaultPlaylistKey) ?: false

        if (viewModel.currentItem.value?.id != id) {
            // Curated playlists are read from the database by the first fetch.
            if (viewModel.defaultItems.value == null) viewModel.fetchPlaylists()
            val items = if (isDefault) viewModel.defaultItems.value else viewModel.items.value
            viewModel.currentItem.value = items?.firstOrNull { it.id == id }
        }

        view.findViewById<View>(R.id.btn_play_all).setOnClickListener(PlaylistDetailsClickListener(this))
        view.findViewById<View>(R.id.btn_playlist_options).apply {
            visibility = if (isDefault) View.GONE else View.VISIBLE
            setOnClickListener { showOptions() }
        }

        if (savedInstanceState == null) {
            val tracks = PlaylistTracksFragment()
            tracks.arguments = Bundle()
            tracks.arguments?.putBoolean(getString(R.string.EXTRA_IS_TRACK_REMOVABLE), !isDefault)
            childFragmentManager.beginTransaction().replace(R.id.playlist_tracks_container, tracks).commitNow()
        }

        viewModel.currentItem.observe(viewLifecycleOwner, Observer { item ->
            item ?: return@Observer
            view.findViewById<TextView>(R.id.tv_playlist_name).text = item.title
            view.findViewById<TextView>(R.id.tv_playlist_creator).text = item.userName
            view.findViewById<PlaylistArtGrid>(R.id.cell_art_grid).refreshArt(item.assetIds)
        })
    }

    private fun showOptions() {
        // The dialogs go to the navigator's fragment manager, so the editor finds its view model.
        val fragManager = requireFragmentManager()
        val item = viewModel.currentItem.value
        PlaylistOptionsFragment().apply {
            onAddToPlaylist = PushAlbumAction
            onEditPlaylist = ShowPlaylistEditorAction(fragManager, item, this@PlaylistDetailsFragment)
            onDeletePlaylist = DeletePlaylistAction(fragManager, item, this@PlaylistDetailsFragment)
        }.show(fragManager, "playlistOptions")
    }

    /**
     * Leaving the playlist lets album details pushed later ask for a playlist again.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.currentItem.value = null
    }
}
