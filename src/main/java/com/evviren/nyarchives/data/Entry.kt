/*
 * Keeps an index table, Entry, that maps each contentfulId to the name of the table holding that
 * item, so a delete that knows only the id can clear the right rows. createAndInsert records an
 * item in it, and the companion delete finds an Entry from the sys id of a JSON object. It then
 * calls the instance delete, which removes the Entry row and dispatches on the stored table name
 * to that type's own delete. The two row parsers rebuild an Entry from a column map or from a
 * positional array.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.book.Book
import com.evviren.nyarchives.data.boxset.BoxSet
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.data.film.Film
import com.evviren.nyarchives.data.frontPage.PostIt
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory
import com.evviren.nyarchives.data.movieNight.MovieFilmSubCategory
import com.evviren.nyarchives.data.movieNight.MovieNightFilm

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

/**
 * table must equal one of the strings matched in delete for the cascade to reach the item's own
 * rows.
 */
data class Entry(var contentfulId: String, var table: String): NYData {
    companion object : NYDataParser<Entry> {
        const val TableName = "Entry"

        override fun mapRowParser() = object : MapRowParser<Entry> {
            override fun parseRow(columns: Map<String, Any?>): Entry {
                return Entry(columns[Columns.ContentfulId.column] as String, columns[Columns.EntryTable.column] as String)
            }
        }

        /**
         * Reads two consecutive columns, the id and then the table, starting at startIndex; e.g.
         * startIndex 3 reads columns[3] and columns[4] and leaves finalRow at 5 so the caller can
         * continue from there. With resetAfterParse, finalRow returns to startIndex, ready for the
         * next row.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean) = object : NYRowParser<Entry> {

            val startIndex = startIndex
            val resetAfterParse = resetAfterParse

            override var finalRow: Int = startIndex
                private set

            override fun parseRow(columns: Array<Any?>): Entry {
                finalRow += 1
                val cid = columns[finalRow - 1] as String
                finalRow += 1
                val et = columns[finalRow - 1] as String
                val item =  Entry(cid,et)
                if (resetAfterParse) {
                    finalRow = startIndex
                }
                return item
            }
        }

        fun delete(database: SQLiteDatabase, jsonObject: JsonObject) {
            // A JSON object without sys.id throws JSONMissingFieldError before any query runs.
            val cid = jsonObject.obj("sys")?.string("id") ?: throw JSONMissingFieldError("id", TableName)
            // An id with no Entry row (never stored) deletes nothing.
            database.select(TableName).whereSimple("${Columns.ContentfulId.column} = ?", cid).parseOpt(classParser<Entry>())?.delete(database)
        }

        /**
         * Any insert failure is logged under the "JSON" tag and swallowed, so the caller never
         * sees it.
         */
        fun createAndInsert(database: SQLiteDatabase, item: ContentfulItem) {
            try {
                Entry(item.contentfulId, item.tableName).insert(database)
            } catch (e: Exception) {
                Log.d("JSON", e.localizedMessage)
            }
        }

        /**
         * Column names shared by the parsers, insert and deletes; they must equal the Entry
         * table's actual column names.
         */
        enum class Columns(val column:String) {
            ContentfulId("contentfulId"),
            EntryTable("entryTable")
        }
    }

    /**
     * Returns the new row id; insertOrThrow throws on failure instead of returning -1.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(
            TableName, Columns.ContentfulId.column to this.contentfulId,
            Columns.EntryTable.column to this.table)
    }
    
    fun delete(database: SQLiteDatabase) {
        // {itemId} is a named placeholder, bound here to this.contentfulId.
        database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}", "itemId" to this.contentfulId)

        // Matches the stored table strings, which need not equal the class names, e.g. "News" goes
        // to NewsArticle and "Playlist" to DefaultPlaylist. A name that is not listed matches no
        // branch, so only the Entry row is removed.
        when (table) {
            "MovieFilmCategory" -> {
                MovieFilmCategory.delete(database, this.contentfulId)
            }
            "News" -> {
                NewsArticle.delete(database, this.contentfulId)
            }
            "MovieNightFilm" -> {
                MovieNightFilm.delete(database, this.contentfulId)
            }
            "ContrarianPage" -> {
                ContrarianPage.delete(database, this.contentfulId)
            }
            "PlanBenefit" -> {
                PlanBenefit.delete(database, this.contentfulId)
            }
            "Album" -> {
                Album.delete(database, this.contentfulId)
            }
            "MovieFilmSubCategory" -> {
                MovieFilmSubCategory.delete(database, this.contentfulId)
            }
            "Playlist" -> {
                DefaultPlaylist.delete(database, this.contentfulId)
            }
            "Track" -> Track.delete(database, this.contentfulId)
            "Artist" -> Artist.delete(database, this.contentfulId)
            "Lyrics" -> Lyrics.delete(database, this.contentfulId)
            "Book" -> Book.delete(database, this.contentfulId)
            "Film" -> Film.delete(database, this.contentfulId)
            "BoxSet" -> BoxSet.delete(database, this.contentfulId)
            "Plan" -> Plan.delete(database, this.contentfulId)
            "ExtraAudioVideo" -> ExtraAudioVideo.delete(database, this.contentfulId)
            "PostIt" -> PostIt.delete(database, this.contentfulId)
            "Chart" -> Chart.delete(database, this.contentfulId)
        }
    }
}
