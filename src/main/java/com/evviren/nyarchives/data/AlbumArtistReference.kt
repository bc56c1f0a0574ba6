/*
 * Stores album-to-artist links as rows of albumId and artistId in one join table, and rebuilds an
 * album's links from a JSON array of artist entries. createAndInsert deletes all existing rows for
 * the album before inserting one row per entry, so repeating a call replaces links instead of
 * duplicating them. The companion also supplies a positional and a name-keyed row parser for
 * reading rows back.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.extractId
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

/*
    Join table between albums and artists
*/

data class AlbumArtistReference(var albumId: String, var artistId: String) : NYData {
    companion object : NYDataParser<AlbumArtistReference> {
        const val TableName: String = "AlbumArtistReference"

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<AlbumArtistReference> =
            AlbumArtistReferenceRowRefParser(resetAfterParse, startIndex, startIndex, resetAfterParse)

        override fun mapRowParser(): MapRowParser<AlbumArtistReference> = AlbumArtistReferenceMapRefParser()

        enum class Columns(val column: String) {
            AlbumId("albumId"),
            ArtistId("artistId")
        }

        fun createAndInsert(database: SQLiteDatabase, albumContentfulID: String, artistEntries: JsonArray<JsonObject>?) {
            // Any exception, such as a null id from extractId or a failed insert, is only logged,
            // and this method does not undo rows it already deleted or inserted.
            try {
                deleteAlbumReferences(database, albumContentfulID)

                // A null array leaves the album with no links after the delete.
                artistEntries?.let {
                    for (a: JsonObject in artistEntries) {
                        // create linking table objects
                        val artistID = extractId(a)!!
                        AlbumArtistReference(albumContentfulID, artistID).insert(database)
                    }
                }
            } catch (e: Exception) {
                Log.d("JSON", e.localizedMessage)
            }
        }

        fun deleteArtistReference(database: SQLiteDatabase, artistContentfulId: String) {
            // Anko substitutes the bound value for {artistId} in the where clause.
            database.delete(TableName, "${AlbumArtistReference.Companion.Columns.ArtistId.column} " +
                    "= {artistId}", "artistId" to artistContentfulId)
        }
        fun deleteAlbumReferences(database: SQLiteDatabase, albumContentFulId: String) {
            database.delete(TableName, "${AlbumArtistReference.Companion.Columns.AlbumId.column} " +
                    "= {albumId}", "albumId" to albumContentFulId)
        }
    }



    override fun insert(database: SQLiteDatabase): Long = database.insertOrThrow(AlbumArtistReference.TableName,
        AlbumArtistReference.Companion.Columns.AlbumId.column to albumId,
        AlbumArtistReference.Companion.Columns.ArtistId.column to artistId)
}
