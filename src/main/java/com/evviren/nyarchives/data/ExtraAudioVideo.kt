/*
 * Maps one audio or video entry between Contentful JSON, a SQLite row and a Kotlin object. The
 * companion builds instances from a JSON entry, a name-keyed row map or a positional row array.
 * insert and delete write or remove rows keyed by contentfulId. Every column name comes from
 * Columns, which keeps insert, both parsers and delete in step.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.extractId
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class ExtraAudioVideo(
        override var contentfulId: String,
        var videoAudioId: String?,
        var title: String?,
        var vimeoId: String?,
        var VimeoThumbnail: String?,
        var dateText: String?,
        var videoAudioNotes: String?) : ContentfulItem {

    override val tableName = ExtraAudioVideo.TableName

    override fun insert(database: SQLiteDatabase): Long {
        // insertOrThrow raises an exception on a SQLite failure instead of returning -1; on
        // success the result is the new row id.
        return database.insertOrThrow(ExtraAudioVideo.TableName,
                Columns.ContentfulId.column to contentfulId,
                Columns.VideoAudioId.column to videoAudioId,
                Columns.Title.column to title,
                Columns.VimeoId.column to vimeoId,
                Columns.VimeoThumbnail.column to VimeoThumbnail,
                Columns.DateText.column to dateText,
                Columns.VideoAudioNotes.column to videoAudioNotes)
    }

    companion object: NYADataFactory<ExtraAudioVideo> {

        override fun mapRowParser(): MapRowParser<ExtraAudioVideo> {
            return object : MapRowParser<ExtraAudioVideo> {
                override fun parseRow(columns: Map<String, Any?>): ExtraAudioVideo {
                    // contentfulId is a hard cast, so a null or missing id throws. The other
                    // columns use as? and become null when absent or not a String.
                    val contentfulId = columns[Columns.ContentfulId.column] as String
                    val videoAudioId = columns[Columns.VideoAudioId.column] as? String
                    val title = columns[Columns.Title.column] as? String
                    val vimeoId = columns[Columns.VimeoId.column] as? String
                    val vimeoThumbnail = columns[Columns.VimeoThumbnail.column] as? String
                    val dateText = columns[Columns.DateText.column] as? String
                    val videoAudioNotes = columns[Columns.VideoAudioNotes.column] as? String
                    return ExtraAudioVideo(contentfulId, videoAudioId, title, vimeoId, vimeoThumbnail, dateText, videoAudioNotes)
                }
            }
        }

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<ExtraAudioVideo> {
            return object : NYRowParser<ExtraAudioVideo> {
                private var finalIndex: Int = startIndex
                /**
                 * Index just past the last column read: startIndex 3 gives 10 after a parse, so a
                 * caller can continue with the next parser in a joined row. With resetAfterParse
                 * it reads back as startIndex.
                 */
                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>): ExtraAudioVideo {
                    // Values are taken purely by position, so the columns must appear in Columns
                    // enum order starting at startIndex.
                    val contentfulId = columns[finalIndex++] as String
                    val videoAudioId = columns[finalIndex++] as? String
                    val title = columns[finalIndex++] as? String
                    val vimeoId = columns[finalIndex++] as? String
                    val vimeoThumbnail = columns[finalIndex++] as? String
                    val dateText = columns[finalIndex++] as? String
                    val videoAudioNotes = columns[finalIndex++] as? String
                    val results = ExtraAudioVideo(contentfulId, videoAudioId, title, vimeoId, vimeoThumbnail, dateText, videoAudioNotes)
                    // Resetting lets the same parser read the next row at the same offset. Without
                    // it, a second call would read past this entity's columns.
                    if (resetAfterParse)
                        finalIndex = startIndex
                    return results
                }
            }
        }

        override fun fromJSON(json: JsonObject): ExtraAudioVideo {
            // A missing fields, sys or sys.id throws through !!. Each optional field reads its
            // en-US value and yields null if absent.
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!
            val contentfulId = sys.string("id")!!
            val videoAudioId = fields.obj("videoaudioId")?.string("en-US")
            val title = fields.obj("videoAudioTitle")?.string("en-US")
            val vimeoId = fields.obj("vimeoId")?.string("en-US")
            // The thumbnail is an object under en-US rather than a string, so extractId reduces it
            // to the stored value.
            val vimeoThumbnail = extractId(fields.obj("vimeoThumbnail")?.obj("en-US"))
            val dateText = fields.obj("dateText")?.string("en-US")
            val videoAudioNotes = fields.obj("videoAudioNotes")?.string("en-US")
            return ExtraAudioVideo(contentfulId, videoAudioId, title, vimeoId, vimeoThumbnail, dateText, videoAudioNotes)
        }

        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): ExtraAudioVideo {
            val results = fromJSON(json)
            // The row id returned by insert is discarded; a failed insert throws before anything
            // is returned.
            results.insert(database)
            return results
        }

        const val TableName = "ExtraAudioVideo"

        fun delete(database: SQLiteDatabase, contentfulId: String) {
            database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}",
                    "itemId" to contentfulId)
        }

        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            VideoAudioId("videoAudioId"),
            Title("title"),
            VimeoId("vimeoId"),
            VimeoThumbnail("vimeoThumbnail"),
            DateText("dateText"),
            VideoAudioNotes("videoAudioNotes")
        }
    }
}
