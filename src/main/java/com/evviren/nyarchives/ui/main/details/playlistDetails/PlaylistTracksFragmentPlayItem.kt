package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.util.Log
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.playlist.Playlist
import com.evviren.nyarchives.ui.main.details.albumDetails.DetailsTrackItemView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Starts playback of the given playlist at the track with the given id and
 * marks that track as now playing in the track list.
 */
class PlaylistTracksFragmentPlayItem(
    private val fragment: PlaylistTracksFragment,
    private val pritatecId: String,
    private val item: DetailsTrackItemView
) : Function1<Playlist, Promise<Unit, Exception>> {

    override fun invoke(playlist: Playlist): Promise<Unit, Exception> {
        val indexForTrack = playlist.indexForTrack(pritatecId)
        // The track id is absent from this playlist (it leaves a paid track out for an unpaid
        // user). PlaylistTracksFragment turns the exception into the free alert.
        if (indexForTrack == -1) {
            throw InvalidData()
        }
        return fragment.player.playPlaylist(playlist, indexForTrack).successUi {
            // This runs on the UI thread after playback starts. requireView throws if the
            // fragment's view is already gone.
            val view = fragment.requireView().findViewById<RecyclerView>(R.id.track_list_container)
            val adapter = view?.adapter as TracksAdapter?
            adapter?.updateNowPlaying(indexForTrack, item.trackAndLyrics?.track?.trackId)
        }.failUi {
            Toast.makeText(
                fragment.context,
                R.string.playlist_unavailable,
                Toast.LENGTH_SHORT
            ).show()
            // The message may be null, which logs as "null".
            Log.d("Playlist", it.message.toString())
        }
    }
}
