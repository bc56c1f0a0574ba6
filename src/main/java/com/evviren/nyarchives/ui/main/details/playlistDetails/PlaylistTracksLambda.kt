/*
 * Reads the default playlist's tracks from the given database and turns each into a PlaylistTrack
 * tagged "track". A track with a missing trackId gets an empty id and is kept.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.database.sqlite.SQLiteDatabase

import com.evviren.nyarchives.data.DefaultPlaylist
import com.evviren.nyarchives.data.PlaylistTrack

internal class PlaylistTracksLambda(private val defPlaylist: DefaultPlaylist) : (SQLiteDatabase) -> List<PlaylistTrack> {
    override fun invoke(db: SQLiteDatabase): List<PlaylistTrack> =
        defPlaylist.tracks(db).map { PlaylistTrack(it.trackId ?: "", "track") }
}
