/*
 * Plays a playlist from its first track and reports playback failures to the search results
 * screen.
 */
package com.evviren.nyarchives.ui.search

import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.playlist.Playlist

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class PlaySongAction(private val results: MultipleCategorySearchResults) : (Playlist) -> Promise<Unit, Exception> {

    /**
     * An empty playlist throws InvalidData instead of returning a promise; otherwise errors reach
     * handleError on the UI thread.
     */
    override fun invoke(playlist: Playlist) =
            if (playlist.trackData.isEmpty()) throw InvalidData()
            else results.player.playPlaylist(playlist, 0) successUi { } failUi { results.handleError(it) }

}
