/*
 * Maps a movie subcategory between its JSON form, a SQLite row with contentfulId, title and
 * position columns, and a Kotlin object. createAndInsert builds the object with fromJSON and then
 * writes it with insert. The companion's query helpers get NYDatabase from Koin and turn rows back
 * into objects with mapRowParser. rowParser is for callers that read a positional column array in
 * which these three columns sit side by side.
 */
package com.evviren.nyarchives.data.movieNight

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.database.NYDatabase

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class MovieFilmSubCategory(override var contentfulId: String,
                           var title: String?,
                           var position: Int? = null): ContentfulItem {
    override val tableName = TableName
    /**
     * insertOrThrow raises an exception when the insert fails instead of returning -1; a null
     * title or position is written as SQL NULL.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(TableName, Columns.ContentfulId.column to contentfulId, Columns.Title.column to title, Columns.Position.column to position)
    }

    companion object : NYADataFactory<MovieFilmSubCategory>, KoinComponent {
        const val TableName = "MovieFilmSubCategory"

        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            Title("title"),
            Position("position")
        }

        /**
         * Reads three consecutive columns starting at startIndex, and finalRow then holds the
         * index just past them. For example, startIndex 4 reads columns 4, 5 and 6 and leaves
         * finalRow at 7. With resetAfterParse the index goes back to 4, so every row is read from
         * the same place; without it, the next parse starts at 7.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<MovieFilmSubCategory> {
            return object : NYRowParser<MovieFilmSubCategory> {
                var currentIndex = startIndex
                override val finalRow: Int
                    get() = currentIndex

                override fun parseRow(columns: Array<Any?>): MovieFilmSubCategory {
                    val contentfulId = columns[currentIndex++] as String
                    val title = columns[currentIndex++] as String?
                    val position = (columns[currentIndex++] as? Long)?.toInt()
                    val result = MovieFilmSubCategory(contentfulId, title , position)
                    if (resetAfterParse) {
                        currentIndex = startIndex
                    }
                    return result
                }

            }
        }

        override fun mapRowParser(): MapRowParser<MovieFilmSubCategory> {
            return object: MapRowParser<MovieFilmSubCategory> {
                override fun parseRow(columns: Map<String, Any?>): MovieFilmSubCategory {
                    val contentfulId = columns[Columns.ContentfulId.column] as String
                    val title = columns[Columns.Title.column] as String?
                    val position = (columns[Columns.Position.column] as? Long)?.toInt()
                    val result = MovieFilmSubCategory(contentfulId, title, position)
                    return result
                }

            }
        }

        /**
         * fields and sys are both required and a missing one throws, as does a title missing under
         * the en-US locale; position may be absent.
         */
        override fun fromJSON(json: JsonObject): MovieFilmSubCategory {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!
            val contentfulId = sys.string("id")!!
            val title = fields.obj("title")?.string("en-US")!!
            val position = fields.obj("position")?.int("en-US")

            return MovieFilmSubCategory(contentfulId, title, position)
        }

        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): MovieFilmSubCategory {
            try {
                val item = fromJSON(json)
                item.insert(database)
                Log.d("Parsing", "Movie Subcategory inserted")
                return item
            } catch (e: Exception) {
                // The failure is logged and then rethrown, so the caller still sees the exception.
                Log.d("Parsing", "Failed to insert Movie Subcategory ${e.localizedMessage ?: ""}")
                throw e
            }
        }

        fun delete(database: SQLiteDatabase, contentfulId: String) {
            // Anko replaces {itemId} with the quoted contentfulId.
            database.delete(TableName, whereClause = "${Columns.ContentfulId.column} = {itemId}", args = *arrayOf("itemId" to contentfulId))
        }

        fun obtainSubCategories(): List<MovieFilmSubCategory> {
            return get<NYDatabase>().use {
                // Highest position comes first; SQLite treats NULL as smaller than any value, so
                // rows without a position come last.
                return@use select(TableName).orderBy(Columns.Position.column, SqlOrderDirection.DESC).parseList(mapRowParser())
            }
        }

        fun withId(contenfulId: String): MovieFilmSubCategory? {
            return get<NYDatabase>().use {
                // Returns null when no row has this contentfulId.
                return@use select(TableName).whereArgs("${Columns.ContentfulId.column} == {contenfulId}", "contenfulId" to contenfulId).parseOpt(mapRowParser())
            }
        }

        fun withTitle(title: String): MovieFilmSubCategory? {
            return get<NYDatabase>().use {
                return@use select(TableName).whereArgs("${Columns.Title.column} == {title}", "title" to title).parseOpt(mapRowParser())
            }
        }
    }
}
