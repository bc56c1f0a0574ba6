/*
 * Stores a video's Vimeo id and playback URL in the Video table and reads them back.
 * createAndInsert opens the injected NYDatabase and wraps insert in a transaction. withId selects
 * one row by id through the name-keyed map parser. The positional parser reads two adjacent
 * columns of a wider row, so other parsers can continue after it.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Video(
    var vimeoId: String,
    var playbackURL: String
) {

    /**
     * Returns the row id that SQLiteDatabase assigns, or -1 if the insert fails; the caller
     * supplies the open database.
     */
    fun insert(database: SQLiteDatabase): Long {
        return database.insert(Tablename,
            Columns.VimeoId.column to vimeoId,
            Columns.PlaybackURL.column to playbackURL
        )
    }

    companion object: NYDataParser<Video>, KoinComponent {

        const val Tablename = "Video"

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Video> {
            class VideoRowParser(
                private val resetAfterParseOnParse: Boolean,
                private val startIndexOnParse: Int,
                val startIndex: Int,
                val resetAfterParse: Boolean
            ) : NYRowParser<Video> {

                /**
                 * Holds the next column to read: after parsing from index 3, it has read columns 3
                 * and 4 and holds 5, which finalRow reports so that a following parser starts
                 * there.
                 */
                private var finalIndex: Int = startIndexOnParse
                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>): Video {
                    val video = Video(
                        columns[finalIndex++] as String,
                        columns[finalIndex++] as String
                    )
                    // With reset on, the parser can be reused on the next row, but finalRow then
                    // points back at the start index.
                    if (resetAfterParseOnParse) {
                        finalIndex = startIndexOnParse
                    }
                    return video
                }

            }
            return VideoRowParser(resetAfterParse, startIndex, startIndex, resetAfterParse)
        }

        override fun mapRowParser(): MapRowParser<Video> {
            class VideoMapRowParser : MapRowParser<Video> {
                override fun parseRow(columns: Map<String, Any?>) = Video(
                    columns[Columns.VimeoId.column] as String,
                    columns[Columns.PlaybackURL.column] as String
                )
            }
            return VideoMapRowParser()
        }

        /**
         * Any exception from the query or the parse, including parseSingle not finding exactly one
         * row, gives null.
         */
        fun withId(id: String): Video? = try {
            get<NYDatabase>().use {
                select(Tablename)
                    .whereSimple("${Columns.VimeoId.column} = ?", id)
                    .parseSingle(mapRowParser())
            }
        } catch (e: java.lang.Exception) {
            null
        }

        fun createAndInsert(
            vimeoId: String,
            playbackURL: String
        ) {
            get<NYDatabase>().use {
                transaction {
                    Video(
                        vimeoId,
                        playbackURL
                    ).insert(this)
                }
            }
        }

        /**
         * These strings must match the table's column names, since insert and the map parser both
         * key on them.
         */
        enum class Columns(val column: String) {
            VimeoId("vimeoId"),
            PlaybackURL("playbackURL")
        }
    }
}
