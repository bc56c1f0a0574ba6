/*
 * Moves movie-category records between Contentful JSON, SQLite rows and MovieFilmCategory objects.
 * On import, createAndInsert builds an object with fromJSON, replaces its simplifiedTitle with a
 * slug derived from the title, and inserts it. Reads through select use the name-keyed
 * mapRowParser. rowParser instead reads six cells by position from a given offset and expects them
 * in Columns order.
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

/**
 * contentfulId, name and title are required in every source, and the three nullable fields become
 * NULL cells when absent.
 */
data class MovieFilmCategory(
    override var contentfulId: String,
    var name: String,
    var title: String,
    var categoryOrder: Int? = null,
    var simplifiedTitle: String? = null,
    var description: String? = null
)
    : ContentfulItem
{
    override val tableName: String
        get() = MovieFilmCategory.TableName

    // Returns the new row id; insertOrThrow raises an exception on failure instead of returning
    // -1.
    override fun insert(database: SQLiteDatabase): Long  =
        database.insertOrThrow(
            MovieFilmCategory.TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.Name.column to name,
            Columns.Title.column to title,
            Columns.CategoryOrder.column to categoryOrder,
            Columns.SimplifiedTitle.column to simplifiedTitle,
            Columns.Description.column to description
        )

    companion object : NYADataFactory<MovieFilmCategory>, KoinComponent {
        const val TableName = "MovieFilmCategory"

        // Each value holds the SQL column name used by insert, the queries and mapRowParser; the
        // declaration order matches the positional reads in rowParser.
        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            Name("name"),
            Title("title"),
            CategoryOrder("categoryOrder"),
            SimplifiedTitle("simplifiedTitle"),
            Description("description")
        }

        // Supports rows that hold several records side by side. For example, startIndex 3 reads
        // cells 3 to 8, and finalRow then reports 9, where the next record's parser can start.
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<MovieFilmCategory> =
            object: NYRowParser<MovieFilmCategory> {
                var startIndex: Int = startIndex
                var resetAfterParse: Boolean = resetAfterParse

                // Cursor advanced by one after every cell read.
                private var finalIndex = startIndex
                override val finalRow get() = finalIndex

                // The three required casts throw when their cell is null or not a String, so a
                // partial row is never built.
                override fun parseRow(columns: Array<Any?>): MovieFilmCategory {
                    val contentfulId = columns[finalIndex++] as String
                    val name = columns[finalIndex++] as String
                    val title = columns[finalIndex++] as String
                    // Integer cells arrive as Long; "as?" yields null instead of throwing when the
                    // value is null.
                    val categoryOrder = (columns[finalIndex++] as? Long)?.toInt()
                    val simplifiedTitle = columns[finalIndex++] as? String
                    val description = columns[finalIndex++] as? String

                    return MovieFilmCategory(
                        contentfulId,
                        name,
                        title,
                        categoryOrder,
                        simplifiedTitle,
                        description
                    )
                        .also {
                            // With reset, each call reads from startIndex again; without it, a
                            // second call starts at 9 in the example above and reads the wrong
                            // cells.
                            if (resetAfterParse) finalIndex = startIndex
                        }
                }
            }

        // Looks cells up by name, so the column order of the query does not matter. It is the
        // parser used by obtainCategories, withId and withSimplifiedTitle.
        override fun mapRowParser(): MapRowParser<MovieFilmCategory> =
            object : MapRowParser<MovieFilmCategory> {
                override fun parseRow(columns: Map<String, Any?>): MovieFilmCategory {

                    val contentfulId = columns[Columns.ContentfulId.column] as String
                    val name = columns[Columns.Name.column] as String
                    val title = columns[Columns.Title.column] as String
                    // SQLite integers arrive as Long here too.
                    val categoryOrder = (columns[Columns.CategoryOrder.column] as? Long)?.toInt()
                    val simplifiedTitle = columns[Columns.SimplifiedTitle.column] as? String
                    val description = columns[Columns.Description.column] as? String

                    return MovieFilmCategory(
                        contentfulId,
                        name,
                        title,
                        categoryOrder,
                        simplifiedTitle,
                        description
                    )
                }
            }

        // Expects sys.id plus localized fields, and reads only the "en-US" value. The !! calls
        // throw if fields, sys, id, name or title are missing, while the optional fields fall back
        // to null.
        override fun fromJSON(json: JsonObject): MovieFilmCategory {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!

            val contentfulId = sys.string("id")!!
            val name = fields.obj("name")?.string("en-US")!!
            val title = fields.obj("title")?.string("en-US")!!
            val categoryOrder = fields.obj("categoryOrder")?.int("en-US")
            val simplifiedTitle = fields.obj("simplifiedTitle")?.string("en-US")
            val description = fields.obj("description")?.string("en-US")

            return MovieFilmCategory(
                contentfulId,
                name,
                title,
                categoryOrder,
                simplifiedTitle,
                description
            )
        }

        // Returns the inserted object; any failure is logged and rethrown, so callers still see
        // it.
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject) =
            try {
                fromJSON(json).also {
                    // Overrides any simplifiedTitle from JSON. For example, "Sci-Fi & Fantasy"
                    // becomes "sci-fi & fantasy", then "scifi  fantasy", then "scifi fantasy", and
                    // finally "scifi-fantasy".
                    it.simplifiedTitle = formatSimplifiedTitle(it.title)
                    it.insert(database)
                    Log.d("Parsing", "Movie category inserted")
                }
            }
            catch(e: Exception) {
                Log.d("Parsing", "Failed to insert Movie category ${e.localizedMessage ?: ""}")
                throw e
            }

        // The {itemId} placeholder is filled in from the pair; an unknown id deletes nothing.
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            database.delete(
                TableName,
                "${Columns.ContentfulId.column} = {itemId}",
                "itemId" to contentfulId)
        }

        // The database comes from Koin. In ascending order SQLite puts rows with a NULL
        // categoryOrder first.
        fun obtainCategories(): List<MovieFilmCategory> =
            get<NYDatabase>().use {
                select(TableName)
                    .orderBy(Columns.CategoryOrder.column, SqlOrderDirection.ASC)
                    .exec {
                        parseList(mapRowParser())
                    }
            }

        // parseOpt returns null when no row matches and throws if more than one does.
        fun withId(contenfulId: String) : MovieFilmCategory? =
            get<NYDatabase>().use {
                select(TableName)
                    .whereArgs("${Columns.ContentfulId.column} == {contenfulId}", "contenfulId" to contenfulId)
                    .exec {
                        parseOpt(mapRowParser())
                    }
            }

        // Slugs come from titles, so two titles that reduce to the same slug give two rows, and
        // parseOpt then throws.
        fun withSimplifiedTitle(simplifiedTitle: String) =
            get<NYDatabase>().use {
                select(TableName)
                    .whereArgs("${Columns.SimplifiedTitle.column} == {simplifiedTitle}", "simplifiedTitle" to simplifiedTitle)
                    .exec {
                        parseOpt(mapRowParser())
                    }
            }

        // Lowercases the title, strips non-alphanumerics and joins the words with hyphens
        fun formatSimplifiedTitle(title: String) =
            title.toLowerCase().replace("[^a-zA-Z0-9 ]".toRegex(), "").replace("[ ]{2,4}".toRegex(), " ").replace(" ", "-")
    }
}
