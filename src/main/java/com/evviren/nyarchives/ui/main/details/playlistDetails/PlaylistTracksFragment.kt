/*
 * Lists the tracks of the current playlist of the parent PlaylistDetailsFragment. The view model
 * is read through the parent on each use. Each currentItem change maps the playlist's track ids to
 * TrackAndLyrics for the adapter, or to an empty list when no playlist is set. playItem builds the
 * queue and hands it, with the tapped track, to PlaylistTracksFragmentPlayItem. showOptions opens
 * PlaylistTrackOptions with this fragment's own arguments.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.TrackAndLyrics
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.DetailsTrackItemView
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerButtonStateController
import com.evviren.nyarchives.ui.main.playlists.PlaylistSelectorFragment

import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.ui.failUi

import org.greenrobot.eventbus.EventBus
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The tracks of the playlist on display in its PlaylistDetailsFragment, in the playlist's order.
 * A tap plays the playlist from that track; a row's options add it to another playlist or, with
 * EXTRA_IS_TRACK_REMOVABLE, remove it from this one.
 */
class PlaylistTracksFragment : Fragment(), KoinComponent {

    val player: MusicPlayer = get()

    /**
     * A getter, not a cached value. It throws when the fragment is detached or when the parent is
     * not a PlaylistDetailsFragment.
     */
    private val viewModel get() = (requireParentFragment() as PlaylistDetailsFragment).viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.playlist_tracks_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter calls back into this fragment through these two function references, one for
        // taps and one for options.
        val tracksAdapter = TracksAdapter(::playItem, ::showOptions).apply {
            playerButtonController = PlayerButtonStateController(player, this@PlaylistTracksFragment, "Playlist Details", true)
        }
        view.findViewById<RecyclerView>(R.id.track_list_container).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = tracksAdapter
        }
        // A null playlist, such as after the parent's onDestroy clears it, empties the list.
        viewModel.currentItem.observe(viewLifecycleOwner, Observer { item ->
            tracksAdapter.data = item?.let { TrackAndLyrics.forTracks(it.tracks.map { track -> track.id }) } ?: listOf()
        })
    }

    private fun playItem(item: DetailsTrackItemView) {
        // A track without pritatec can't be played, so the tap is dropped.
        val pritatecId = item.trackAndLyrics?.track?.pritatec ?: return
        // If generatePlaylist returns null, nothing happens. An InvalidData failure posts
        // ShowFreeAlert on the default EventBus, and any other failure is dropped.
        viewModel.generatePlaylist()?.bind(PlaylistTracksFragmentPlayItem(this, pritatecId, item))
            ?.failUi { if (it is InvalidData) EventBus.getDefault().post(MainFragment.ShowFreeAlert()) }
    }

    private fun showOptions(item: DetailsTrackItemView) {
        // Rows without a trackId get no options sheet.
        val trackId = item.trackAndLyrics?.track?.trackId ?: return
        PlaylistTrackOptions().apply {
            // The sheet shares this fragment's arguments, so it sees the same
            // EXTRA_IS_TRACK_REMOVABLE flag that the details fragment set.
            arguments = this@PlaylistTracksFragment.arguments
            actionHandler = { id ->
                when (id) {
                    // Removes by the current playlist's id; when no playlist is current, nothing
                    // is removed.
                    R.id.remove_from_playlist_button -> viewModel.currentItem.value?.let {
                        viewModel.removeFromPlaylist(it.id, listOf(trackId))
                    }
                    // Pushes a playlist selector carrying this one track, or does nothing when no
                    // navigator is current.
                    R.id.add_to_playlist_button -> SectionNavigationFragment.currentNavigator?.get()?.push(
                        PlaylistSelectorFragment().apply {
                            arguments = Bundle().apply {
                                // The qualified getString reads the key from this fragment's
                                // resources, not from the Bundle that is the receiver inside
                                // apply.
                                putStringArrayList(this@PlaylistTracksFragment.getString(R.string.EXTRA_PLAYLIST_TRACK_IDS), arrayListOf(trackId))
                            }
                        })
                }
            }
        }.show(requireFragmentManager(), "trackOptions")
    }
}
