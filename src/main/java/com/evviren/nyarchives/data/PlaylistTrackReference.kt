/*
 * Keeps playlist-to-track links in a two-column SQLite table, one row per pair. createAndInsert
 * rebuilds all rows for one playlist from a JSON array, fromRow reads a row back by column name,
 * and the delete helpers clear rows by playlist or by track.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.extractId
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class PlaylistTrackReference(
    var playlistId: String,
    var trackId: String
): NYData {

    override fun insert(database: SQLiteDatabase): Long = database.insertOrThrow(
        TableName,
        Columns.PlaylistId.column to playlistId,
        Columns.TrackId.column to trackId
    )

    companion object {
        const val TableName = "PlaylistTrackReference"

        enum class Columns(val column: String) {
            PlaylistId("playlistId"),
            TrackId("trackId")
        }

        // Both values are cast to String, so a row lacking either key or holding another type
        // fails here.
        fun fromRow(row: Map<String, Any>): PlaylistTrackReference {
            return PlaylistTrackReference(
                playlistId =  row[Columns.PlaylistId.column] as String,
                trackId =  row[Columns.TrackId.column] as String
            )
        }



        fun createAndInsert(
            database: SQLiteDatabase,
            playlistContentfulID: String,
            trackEntries: JsonArray<JsonObject>?
        ) {
            try {
                // Clearing first means a null or empty array leaves the playlist with no tracks.
                deletePlaylistReferences(database, playlistContentfulID)

                if(trackEntries != null) {
                    for (entry in trackEntries) {
                        // A missing id throws; the catch logs it and skips the success message,
                        // while earlier inserts stay.
                        val trackId = entry.extractId()!!
                        PlaylistTrackReference(playlistContentfulID, trackId).insert(database)
                    }
                }

                Log.d("Parsing", "track references Inserted")
            } catch (e: Exception) {
                Log.d("Parsing JSON", e.localizedMessage)
            }
        }

        fun deletePlaylistReferences(database: SQLiteDatabase, playlistContentfulId: String) {
            database.delete(PlaylistTrackReference.TableName, "${Columns.PlaylistId.column} = {playlistId}", "playlistId" to  playlistContentfulId )
        }

        fun deleteTrackReference(database: SQLiteDatabase, trackContenfulId: String) {
            // Only the track column is matched, so the track is removed from every playlist that
            // links it.
            database.delete( PlaylistTrackReference.TableName, "${Columns.TrackId.column} = {trackId}", "trackId" to trackContenfulId)
        }
    }
}
