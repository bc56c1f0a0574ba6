/*
 * Keeps timeline entries in a SQLite table, one row per entry with its id, date, image id and type
 * text. The insert helpers build a TimelineObject from album, book, film or box set data and write
 * it with insert, which stores the date as text through DateConverter. The two parsers read rows
 * back and turn that text into a Date again through DateConverter. rowParser reads columns by
 * position, while mapRowParser reads them by column name.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.contentful.EntryType
import com.evviren.nyarchives.data.book.Book
import com.evviren.nyarchives.data.boxset.BoxSet
import com.evviren.nyarchives.data.film.Film

import java.util.Date

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class TimelineObject(
        val objectId: String,
        val timelineDate: Date,
        val timelineImage: String,
        val type: String
) : NYData {

    enum class TimelineTypes(val type: String) {
        Album("album"),
        Film("film"),
        Book("book"),
        BoxSet("boxSet"),
    }

    /**
     * Writes one row and returns the new row id; insertOrThrow throws rather than returning -1
     * when the insert fails.
     */
    override fun insert(database: SQLiteDatabase): Long {
        val converter = DateConverter()
        return database.insertOrThrow(TimelineObject.TableName,
                Columns.ObjectId.column to objectId,
                Columns.TimelineDate.column to converter.toString(timelineDate),
                Columns.TimelineImage.column to timelineImage,
                Columns.Type.column to type)
    }

    companion object {
        const val TableName = "TimelineObject"

        enum class Columns(val column: String) {
            ObjectId("objectId"),
            TimelineDate("timelineDate"),
            TimelineImage("timelineImage"),
            Type("type")
        }

        fun rowParser(startIndex: Int = 0): NYRowParser<TimelineObject> {
            // Reads four columns in a row, starting at startIndex: id, date, image, type. A query
            // must select them in that order. With startIndex 3 it reads columns 3 to 6 and
            // finalRow becomes 7, so a caller can start the next parser there.
            class TimelineObjectRowParser(val startIndex: Int) : NYRowParser<TimelineObject> {
                private var finalIndex = startIndex

                override fun parseRow(columns: Array<Any?>): TimelineObject {
                    val converter = DateConverter()
                    return TimelineObject(
                            columns[finalIndex++] as String,
                            // Fallback date used when no timeline date is stored
                            converter.toDate(columns[finalIndex++] as String
                                    ?: "1966-09-11 05:00:00.000")!!,
                            columns[finalIndex++] as String,
                            columns[finalIndex++] as String
                    )
                }

                override val finalRow: Int get() = finalIndex
            }
            return TimelineObjectRowParser(startIndex)
        }

        fun mapRowParser(): MapRowParser<TimelineObject> {
            class TimelineObjectParser : MapRowParser<TimelineObject> {
                /**
                 * Looks up each value by its column name, so the order of the selected columns
                 * does not matter here. The !! throws if DateConverter cannot turn the stored text
                 * into a Date.
                 */
                override fun parseRow(columns: Map<String, Any?>): TimelineObject {
                    val converter = DateConverter()
                    return TimelineObject(
                            objectId = columns[Columns.ObjectId.column] as String,
                            timelineDate = converter.toDate(columns[Columns.TimelineDate.column] as String)!!,
                            timelineImage = columns[Columns.TimelineImage.column] as String,
                            type = columns[Columns.Type.column] as String
                    )
                }
            }
            return TimelineObjectParser()
        }

        /**
         * The date comes from fields.timelineDate under the "en-US" locale key of the raw JSON,
         * not from the Album object.
         */
        fun insertAlbum(database: SQLiteDatabase, album: Album, albumData: JsonObject){
            val          converter = DateConverter()
            val dateTime = converter.toDate(albumData.obj("fields")?.obj("timelineDate")?.string("en-US"))
            Log.d("NYA_", "Album: ${album.title} Hide: ${album.hideFromTimeline} Free: ${album.free}")
            // A row is added only when there is a date and a cover image and the album is not
            // hidden. If the date or cover is missing on an album that is not hidden, nothing is
            // written or removed.
            if(dateTime != null && album.coverImageId != null && !album.hideFromTimeline) {
                val item = TimelineObject(album.contentfulId, dateTime, album.coverImageId as String, EntryType.Album.value!!)
                item.insert(database)
            }else if(album.hideFromTimeline){
                if(itemExist(database, album.contentfulId))
                    deleteItem(database, album.contentfulId)
            }
        }

        fun itemExist(database: SQLiteDatabase, contentfulId: String): Boolean{
            val     result = database.rawQuery("""
                            SELECT * FROM  ${TimelineObject.TableName} WHERE ${TimelineObject.Companion.Columns.ObjectId.column} =?
                            """, arrayOf(contentfulId))
            return result != null
        }

        fun insertBook(database: SQLiteDatabase, book: Book){
            // Uses the book's release date as its timeline date.
            val timelineObject = TimelineObject(book.contentfulId, book.releaseDate, book.imageId, EntryType.Book.value!!)
            timelineObject.insert(database)
        }

        fun insertFilm(database: SQLiteDatabase, film: Film){
            val movieArtworkId = film.movieArtworkId
            // A film without artwork gets no timeline row.
            if(movieArtworkId != null){
                val timelineObject = TimelineObject(film.contentfulId, film.timelineDate, movieArtworkId, EntryType.Film.value!!)
                timelineObject.insert(database)
            }
        }

        fun insertBoxset(database: SQLiteDatabase, boxset: BoxSet){
            val timelineObject = TimelineObject(boxset.contentfulId, boxset.releaseDate, boxset.imageId, EntryType.BoxSet.value!!)
            timelineObject.insert(database)
        }

        fun deleteItem(database: SQLiteDatabase, contentfulId: String){
            // The {contentfulId} placeholder is filled from the named argument pair, so the id is
            // passed as a value and not joined into the SQL text.
            database.delete(TimelineObject.TableName, "${TimelineObject.Companion.Columns.ObjectId.column} = {contentfulId}",
                    "contentfulId" to contentfulId)
        }
    }

}
