/*
 * Stores the ordered link between an album and its tracks as rows of one table, each row carrying
 * an album id, a track id and a position. createAndInsert replaces an album's whole track list: it
 * first deletes that album's rows, then inserts one row per JSON entry. fromRow turns a query
 * result map back into an object. The two delete helpers remove rows by album id or by track id.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.extractId

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class AlbumTrackReference (
        var albumId: String,
        var trackId: String,
        var trackOrder: Int
): NYData {
    override fun insert(database: SQLiteDatabase): Long = database.insertOrThrow(TableName,
            Columns.AlbumId.column to albumId,
            Columns.TrackId.column to trackId,
            Columns.TrackOrder.column to trackOrder)

    companion object {
        const val TableName = "AlbumTrackReference"
        enum class Columns(val column: String) {
            AlbumId("albumId"),
            TrackId("trackId"),
            TrackOrder("trackOrder")
        }

        fun fromRow(row: Map<String, Any?>): AlbumTrackReference {
            val albumId = row[Columns.AlbumId.column] as String
            val trackId = row[Columns.TrackId.column] as String
            val trackOrder = row[Columns.TrackOrder.column] as Int

            return AlbumTrackReference(albumId, trackId, trackOrder)
        }

        // Positions follow the array order from zero, so entries for tracks a, b, c get orders 0,
        // 1, 2. A null array leaves the album with no rows. Any exception, such as an entry with
        // no id, is only logged, so rows inserted before it remain.
        fun createAndInsert(database: SQLiteDatabase, albumContentfulID: String, trackEntries: JsonArray<JsonObject>?) {
            try {
                deleteAlbumReferences(database, albumContentfulID)
                var index = 0
                trackEntries?.forEach {
                    val id = it.extractId()!!
                    AlbumTrackReference(albumContentfulID, id, index).insert(database)
                    index += 1
                }
            } catch(e: Exception) {
                Log.d("JSON", e.localizedMessage ?: e.toString())
            }
        }

        fun deleteAlbumReferences(database: SQLiteDatabase, albumContentfulId: String) {
            database.delete(TableName, "${Columns.AlbumId.column} = {albumId}", args = *arrayOf("albumId" to albumContentfulId))
        }

        fun deleteTrackReference(database: SQLiteDatabase, trackContenfulId: String) {
            database.delete(TableName, "${Columns.TrackId.column} = {trackId}", args = *arrayOf("trackId" to trackContenfulId))
        }
    }
}
