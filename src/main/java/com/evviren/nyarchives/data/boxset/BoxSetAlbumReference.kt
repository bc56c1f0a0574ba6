/*
 * Stores which albums belong to a box set as rows of (boxSetId, albumId) in one table, and fromRow
 * reads them back. createAndInsert replaces a box set's links. It first deletes every existing row
 * for that box set, then inserts one row for each album whose id can be extracted.
 */
package com.evviren.nyarchives.data.boxset

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.NYData
import com.evviren.nyarchives.data.helpers.extractId

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class BoxSetAlbumReference(
    val boxSetId: String,
    val albumId: String
) : NYData {
    companion object {
        const val TableName = "BoxSetAlbumReference"

        enum class Columns(val column: String) {
            BoxSetId("boxSetId"),
            AlbumId("albumId"),
        }

        /**
         * If a column is missing or holds a non-string value, the cast throws instead of giving
         * null.
         */
        fun fromRow(row: Map<String, Any?>): BoxSetAlbumReference {
            return BoxSetAlbumReference(
                row[Columns.BoxSetId.column] as String,
                row[Columns.AlbumId.column] as String
            )
        }

        fun createAndInsert(
            database: SQLiteDatabase,
            boxSetId: String,
            albums: JsonArray<JsonObject>?
        ) {
            // Any exception, including an insertOrThrow failure, is only logged. Rows deleted or
            // inserted before the failure stay, and later albums are skipped.
            try {
                deleteBoxSetRefererence(database, boxSetId)

                // A null array leaves the box set with no links. Albums for which extractId gives
                // null are skipped.
                albums?.forEach { album ->
                    album.extractId()?.let { albumId ->
                        BoxSetAlbumReference(boxSetId, albumId).insert(database)
                    }
                }
            } catch (e: Exception) {
                Log.d("Parsing", "Error creating Boxset reference ${e.localizedMessage}")
            }
        }

        fun deleteBoxSetRefererence(database: SQLiteDatabase, boxSetId: String) {
            // Anko fills the {boxSetId} placeholder from the named pair passed last.
            database.delete(
                TableName,
                "${Columns.BoxSetId.column} = {boxSetId}",
                "boxSetId" to boxSetId
            )
        }

        /**
         * Writes the same two columns as the instance insert, but from plain ids.
         */
        fun insert(database: SQLiteDatabase, boxSetId: String, albumId: String) =
            database.insertOrThrow(
                TableName,
                Columns.BoxSetId.column to boxSetId,
                Columns.AlbumId.column to albumId
            )
    }

    override fun insert(database: SQLiteDatabase) =
        database.insertOrThrow(
            TableName,
            Columns.BoxSetId.column to boxSetId,
            Columns.AlbumId.column to albumId
        )
}
