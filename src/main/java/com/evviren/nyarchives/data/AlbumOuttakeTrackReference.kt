/*
 * Stores the ordered link between an album and its outtake tracks, one row per album and track
 * pair. createAndInsert rebuilds an album's links from a JSON array. The delete and lookup helpers
 * work by album id or by track id through Anko's named {placeholder} arguments.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.extractId
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.select

data class AlbumOuttakeTrackReference(
        var albumId: String,
        var trackId: String,
        var trackOrder: Int) : NYData {


    /**
     * insertOrThrow raises an exception on a failed insert and otherwise returns the new row id.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(TableName,
                Columns.AlbumId.column to albumId,
                Columns.TrackId.column to trackId,
                Columns.TrackOrder.column to trackOrder)
    }


    companion object {
        const val TableName = "AlbumOuttakeTrackReference"

        enum class Columns(val column: String) {
            AlbumId("albumId"),
            TrackId("trackId"),
            TrackOrder("trackOrder")
        }

        /**
         * Each cast throws if its key is missing or holds another type, so the map must contain
         * all three columns.
         */
        fun fromRow(row: Map<String, Any>): AlbumOuttakeTrackReference {
            val albumId = row[Columns.AlbumId.column] as String
            val trackId = row[Columns.TrackId.column] as String
            val trackOrder = row[Columns.TrackOrder.column] as Int
            return AlbumOuttakeTrackReference(albumId, trackId, trackOrder)
        }


        fun createAndInsert(database: SQLiteDatabase, albumContentfulID: String, trackEntries: JsonArray<JsonObject>?) {
            try {
                // Old links are removed first, so rerunning for the same album replaces them
                // rather than duplicating them. A null trackEntries leaves the album with no
                // links.
                deleteAlbumReferences(database, albumContentfulID)
                trackEntries?.let { entries ->
                    entries.forEachIndexed { i, entry ->
                        val id = entry.extractId()!!
                        val ref = AlbumOuttakeTrackReference(
                                albumId = albumContentfulID,
                                trackId = id,
                                trackOrder = i)
                        ref.insert(database)
                    }

                }
            } catch (e: Exception) {
                Log.d("JSON", e.localizedMessage ?: e.toString())
            }
        }


        fun deleteAlbumReferences(database: SQLiteDatabase, albumContentfulId: String) {
            database.delete(TableName, "${Columns.AlbumId.column} = {albumId}", "albumId" to albumContentfulId)
        }

        fun deleteTrackReference(database: SQLiteDatabase, trackContenfulId: String) {
            database.delete(TableName, "${Columns.TrackId.column} = {trackId}", "trackId" to trackContenfulId)
        }

        fun foundTrack(database: SQLiteDatabase, trackContenfulId: String): Boolean {
            return database.select(TableName).whereArgs("${Columns.TrackId.column} == {trackId}", "trackId" to trackContenfulId).exec {
                // moveToFirst is true when at least one row references the track, and false for an
                // empty result.
                moveToFirst()
            }
        }
    }
}
