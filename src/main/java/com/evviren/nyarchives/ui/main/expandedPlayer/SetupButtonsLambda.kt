/*
 * Handles taps on the expanded player's action buttons by view id: one pushes a playlist selector
 * for the playing track, the other opens that track's lyrics. Before either screen opens, the
 * listener is asked to move the expanded player container to the bottom; any other id is ignored.
 */
package com.evviren.nyarchives.ui.main.expandedPlayer

import android.os.Bundle
import android.widget.Toast
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.Lyrics
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsActionFragment
import com.evviren.nyarchives.ui.main.lyrics.LyricsFragment
import com.evviren.nyarchives.ui.main.playlists.PlaylistSelectorFragment

internal class SetupButtonsLambda(private val actionFragment: AlbumDetailsActionFragment, private val expandedFragment: ExpandedPlayerFragment) :
    (Int) -> Unit {
    override fun invoke(id: Int) {
        when (id) {
            R.id.add_to_playlist_button -> {
                expandedFragment.listener?.animateExpandedPlayerContainerToBottom()
                // The selector is pushed only while a current navigator is still held; without one
                // the container still moves down but nothing opens.
                SectionNavigationFragment.currentNavigator?.get()?.let { fragment ->
                    val args = Bundle()
                    val playlistSelector = PlaylistSelectorFragment()
                    // Argument keys are string resources read through the action fragment's
                    // context.
                    args.putBoolean(
                        actionFragment.context?.getString(R.string.EXTRA_CREATE_AND_RETURN),
                        true
                    )
                    // The track list holds just the id of the track now playing.
                    args.putStringArrayList(
                        actionFragment.context?.getString(R.string.EXTRA_PLAYLIST_TRACK_IDS),
                        arrayListOf(expandedFragment.player.nowPlaying?.track?.trackId)
                    )
                    playlistSelector.arguments = args
                    fragment.push(
                        playlistSelector
                    )
                }
            }
            R.id.view_lyrics_button -> {
                expandedFragment.player.nowPlaying?.let {
                    // With nothing playing the tap does nothing; when no lyrics exist for the
                    // track only a short toast appears and the container stays where it is.
                    if (Lyrics.existsForTrackId(it.track.trackId ?: "")) {
                        expandedFragment.listener?.animateExpandedPlayerContainerToBottom()
                        // A playing track without a contentful id ends in a NullPointerException
                        // here.
                        LyricsFragment.showForTrackId(it.track.trackContenfulId ?: throw NullPointerException())
                        Analytics.reportItemClicked(expandedFragment.analyticName, "lyrics")
                    } else Toast.makeText(actionFragment.context, "Lyrics unavailable", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
