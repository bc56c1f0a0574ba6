/*
 * Lyrics records are built from JSON that has "sys" and "fields" objects, written to the SQLite
 * "Lyrics" table, and read back either by column position or by column name. fromJSON takes the id
 * from "sys" and each field from its "en-US" entry, and createAndInsert chains that with insert.
 * The positional parser walks four consecutive columns from a chosen start, so it can read its
 * part of a wider joined row. existsForTrackId gets its database from Koin instead of taking a
 * handle like the other methods.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Lyrics(override var contentfulId: String, val trackId: String, val songTitle: String, val lyrics: String)
    : ContentfulItem {
    override val tableName: String
        get() = TableName

    companion object : NYADataFactory<Lyrics>, KoinComponent {
        const val TableName = "Lyrics"

        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            TrackId("trackId"),
            SongTitle("songTitle"),
            Lyrics("lyrics")
        }

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Lyrics> =
                object : NYRowParser<Lyrics> {
                    // Starts at startIndex and moves on by four per parse. Without a reset it
                    // keeps moving, so with startIndex 2 one parse reads columns 2 to 5 and
                    // finalRow becomes 6.
                    private var finalIndex = startIndex
                    override val finalRow: Int
                        get() = finalIndex

                    override fun parseRow(columns: Array<Any?>): Lyrics {
                        // The order must match the table layout: contentfulId, trackId, songTitle,
                        // lyrics. A null or non-String value makes the cast throw.
                        val contentfulId = columns[finalIndex++] as String
                        val trackId = columns[finalIndex++] as String
                        val songTitle = columns[finalIndex++] as String
                        val lyrics = columns[finalIndex++] as String

                        return Lyrics(contentfulId, trackId, songTitle, lyrics).also {
                            // Resetting lets one parser object read row after row of a cursor.
                            // After each parse, finalRow then reads back as startIndex.
                            if (resetAfterParse) {
                                finalIndex = startIndex
                            }
                        }
                    }
                }

        override fun mapRowParser() = object : MapRowParser<Lyrics> {
            override fun parseRow(columns: Map<String, Any?>): Lyrics {
                // The keys come from Columns, so renaming a table column means changing the enum
                // too.
                val contentfulId = columns[Columns.ContentfulId.column] as String
                val trackId = columns[Columns.TrackId.column] as String
                val songTitle = columns[Columns.SongTitle.column] as String
                val lyrics = columns[Columns.Lyrics.column] as String

                return Lyrics(contentfulId, trackId, songTitle, lyrics)
            }
        }

        fun delete(database: SQLiteDatabase, contentfulId: String) {
            // Anko puts the value from args in place of {itemId}, so contentfulId is not pasted
            // into the SQL text.
            database.delete(
                    tableName = TableName,
                    whereClause = "${Columns.ContentfulId.column} = {itemId}",
                    args = *arrayOf("itemId" to contentfulId)
            )
        }

        override fun fromJSON(json: JsonObject): Lyrics {
            json.obj("fields").let { fields ->
                val contentfulId = json.obj("sys")?.string("id")!!
                val trackId = fields?.obj("trackId")?.string("en-US")!!
                val songTitle = fields?.obj("songTitle")?.string("en-US")!!
                val lyrics = fields?.obj("lyrics")?.string("en-US")!!

                return Lyrics(contentfulId, trackId, songTitle, lyrics)
            }
        }

        @Throws(Exception::class)
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Lyrics {
            return try {
                // apply returns the parsed Lyrics once insert has run. Any exception from parsing
                // or from insertOrThrow is handled below.
                fromJSON(json).apply { insert(database) }
            } catch (e: Exception) {
                // The failure is logged under the "JSON" tag and then rethrown, so callers still
                // see it.
                Log.d("JSON", e.localizedMessage)
                throw e
            }
        }

        fun existsForTrackId(trackId: String): Boolean {
            return get<NYDatabase>().let { database ->
                // Any lookup failure counts as "no lyrics"
                try {
                    // use opens the helper's database for the block. parseOpt gives null when no
                    // row has this trackId, and any other result maps to true.
                    database.use {
                        select(TableName)
                                .whereArgs("${Columns.TrackId.column} = {trackId}",
                                        "trackId" to trackId)
                                .parseOpt(mapRowParser())
                    }?.let {
                        true
                    } ?: false
                } catch (e: Exception) {
                    false
                }
            }
        }
    }

    override fun insert(database: SQLiteDatabase): Long {
        // insertOrThrow throws an SQLException on failure instead of returning -1. On success it
        // returns the new row id.
        return database.insertOrThrow(
                TableName,
                Companion.Columns.ContentfulId.column to contentfulId,
                Companion.Columns.TrackId.column to trackId,
                Companion.Columns.SongTitle.column to songTitle,
                Companion.Columns.Lyrics.column to lyrics
        )
    }
}
