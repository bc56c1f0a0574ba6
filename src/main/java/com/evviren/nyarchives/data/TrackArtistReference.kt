/*
 * Links an artist to a track in the TrackArtistReference table. Rows are read either by position
 * through NYRowParser or by column name through MapRowParser, and written with insertOrThrow.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.insertOrThrow

data class TrackArtistReference(
    var artistId: String,
    var trackId: String
): NYData {
    companion object: NYDataParser<TrackArtistReference> {
        enum class Columns(var column: String) {
            TrackId("trackId"),
            ArtistId("artistId"),
            ;
        }
        const val TableName = "TrackArtistReference"


        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<TrackArtistReference> {
            // Reads artistId, then trackId, from consecutive columns and advances finalRow: with
            // startIndex 3 it reads columns 3 and 4 and leaves finalRow at 5. With resetAfterParse
            // set, finalRow returns to startIndex so the instance can parse the next row.
            class RefParser(val startIndex: Int, val resetAfterParse: Boolean) : NYRowParser<TrackArtistReference> {
                override var finalRow: Int = startIndex
                    private set

                override fun parseRow(columns: Array<Any?>): TrackArtistReference {
                    return TrackArtistReference(
                        artistId = columns[finalRow++] as String,
                        trackId = columns[finalRow++] as String
                    ).also {
                        if (resetAfterParse) finalRow = startIndex
                    }
                }
            }
            return RefParser(startIndex, resetAfterParse)
        }

        override fun mapRowParser(): MapRowParser<TrackArtistReference> {
            class RefRowParser : MapRowParser<TrackArtistReference> {
                /**
                 * Looks values up by column name, so column order does not matter; a missing or
                 * null value fails the String cast.
                 */
                override fun parseRow(columns: Map<String, Any?>): TrackArtistReference {
                    return TrackArtistReference(
                        trackId = columns[Columns.TrackId.column] as String,
                        artistId = columns[Columns.ArtistId.column] as String
                    )
                }
            }
            return RefRowParser()
        }
    }


    /**
     * Returns the new row id. insertOrThrow throws instead of returning -1 when the insert fails.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(
            tableName = TableName,
            Columns.TrackId.column to trackId,
            Columns.ArtistId.column to artistId
            )
    }
}
