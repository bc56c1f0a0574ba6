/*
 * Turns one film entry into rows in SQLite and back again. Film holds the values, and its
 * companion builds a Film from entry JSON, from a positional cursor row or from a column-name map.
 * createAndInsert writes the main "Film" row and then a timeline entry. An overload writes only to
 * the "VirtualFilm" text-search table. The Columns enum supplies every column name, and the
 * positional parser reads the same 13 values in the same order as the enum entries.
 */
package com.evviren.nyarchives.data.film

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.TimelineObject
import com.evviren.nyarchives.data.helpers.existInFTS4
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import java.util.Date

/**
 * Nullable properties are the ones the JSON may leave out. releaseDate may be null while
 * releaseString must be present, and timelineDate is always required.
 */
data class Film(

    var filmId: String,
    override var contentfulId: String,
    var title: String,
    var movieArtworkId: String?,
    var directedBy: String,
    var producedBy: String,
    var cinematography: String?,
    var releaseDate: Date?,
    var releaseString: String,
    var info: String?,
    var credits: String?,
    var netflixLink: String?,
    var timelineDate: Date

) : ContentfulItem {

    /**
     * Exposes the companion's "Film" constant through the ContentfulItem contract.
     */
    override val tableName = Film.TableName

    /**
     * Writes all 13 columns and returns the new row id from insertOrThrow, which throws instead of
     * returning -1 on failure. Both dates are stored as strings from DateConverter. The timeline
     * string is forced with !!, so a null conversion throws before anything is written.
     */
    override fun insert(database: SQLiteDatabase): Long {

        // A single converter formats both dates.
        val dateConverter = DateConverter()

        return database.insertOrThrow(
            Film.TableName,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.FilmId.column to filmId,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.ContentfulId.column to contentfulId,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.Title.column to title,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.MovieArtWorkId.column to movieArtworkId,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.DirectedBy.column to directedBy,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.ProducedBy.column to producedBy,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.Cinematography.column to cinematography,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.ReleaseDate.column to dateConverter.toString(
                releaseDate
            ),
            com.evviren.nyarchives.data.film.Film.Companion.Columns.ReleaseString.column to releaseString,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.Info.column to info,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.Credits.column to credits,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.NetflixLink.column to netflixLink,
            com.evviren.nyarchives.data.film.Film.Companion.Columns.TimelineDate.column to dateConverter.toString(
                timelineDate
            )!!
        )
    }

    // Updates the full-text search row if it exists, otherwise inserts it
    fun insertFTS4(database: io.requery.android.database.sqlite.SQLiteDatabase) {

        // The existence check is given the plain "Film" name and contentfulId, while both branches
        // below write to "VirtualFilm".
        if (existInFTS4(
                database,
                com.evviren.nyarchives.data.film.Film.Companion.TableName,
                contentfulId
            )
        ) {

            val values = getFTS5()
            // Every search row whose contentfulId matches is overwritten with the current values.
            database.update(
                ("Virtual" + com.evviren.nyarchives.data.film.Film.Companion.TableName),
                values,
                "contentfulId = ?",
                arrayOf(contentfulId)
            )

        } else {

            val values = getFTS5()
            // With CONFLICT_REPLACE, a clash on a constraint replaces the old row instead of
            // failing the insert.
            database.insertWithOnConflict(
                ("Virtual" + com.evviren.nyarchives.data.film.Film.Companion.TableName),
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )

        }

    }

    /**
     * Builds the nine values for the search table: ids plus the text fields. It leaves out artwork
     * id, release date, Netflix link and timeline date. Used by both branches of insertFTS4.
     */
    fun getFTS5(): ContentValues {
        val values = ContentValues()
        values.put(Columns.ContentfulId.column, contentfulId)
        values.put(com.evviren.nyarchives.data.film.Film.Companion.Columns.FilmId.column, filmId)
        values.put(Columns.Title.column, title)
        values.put(Columns.DirectedBy.column, directedBy)
        values.put(Columns.ProducedBy.column, producedBy)
        values.put(Columns.Cinematography.column, cinematography)
        values.put(Columns.Info.column, info)
        values.put(Columns.ReleaseString.column, releaseString)
        values.put(Columns.Credits.column, credits)
        return values
    }

    companion object : NYADataFactory<Film>, KoinComponent {

        /**
         * Also the base of the search table name, since insertFTS4 prefixes it with "Virtual".
         */
        const val TableName = "Film"

        /**
         * Returns a parser that reads 13 consecutive columns starting at startIndex, so a Film can
         * be read out of a wider joined row. Each parse advances finalIndex by 13, e.g. from 4 to
         * 17, and finalRow then reports 17 as the next free column. With resetAfterParse true, the
         * index rewinds and finalRow reports 4 again.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Film> {
            return object : NYRowParser<Film> {

                override fun parseRow(columns: Array<Any?>): Film  {

                    // A plain "as String" throws on a null or non-string value, so these columns
                    // must be filled. "as?" turns either case into null.
                    val filmId = columns[finalIndex++] as String
                    val contentfulId = columns[finalIndex++] as String
                    val title = columns[finalIndex++] as String
                    val movieArtworkId = columns[finalIndex++] as? String
                    val directedBy = columns[finalIndex++] as String
                    val producedBy = columns[finalIndex++] as String
                    val cinematography = columns[finalIndex++] as? String
                    val dateConverter = DateConverter()
                    // A null or unparseable release column passes through DateConverter as null
                    // input rather than failing here.
                    val releaseDate = dateConverter.toDate(columns[finalIndex++] as? String)
                    val releaseString = columns[finalIndex++] as String
                    val info = columns[finalIndex++] as? String
                    val credits = columns[finalIndex++] as? String
                    val netflixLink = columns[finalIndex++] as? String
                    // The timeline date is mandatory: a null column or a null conversion result
                    // throws.
                    val timelineDate = DateConverter().toDate(columns[finalIndex++] as String)!!

                    val result = com.evviren.nyarchives.data.film.Film(
                            filmId,
                            contentfulId,
                            title,
                            movieArtworkId,
                            directedBy,
                            producedBy,
                            cinematography,
                            releaseDate,
                            releaseString,
                            info,
                            credits,
                            netflixLink,
                            timelineDate
                        )

                    // Rewind so the same parser can read the next row from the same start column
                    if(resetAfterParse) {
                        finalIndex = startIndex
                    }
                    return result
                }

                /**
                 * Reads the live counter, so its value depends on whether a parse has run and
                 * whether it rewound.
                 */
                override val finalRow: Int
                    get() = finalIndex

                /**
                 * The counter lives in the returned object, so each rowParser call gets its own
                 * independent position.
                 */
                var finalIndex = startIndex
            }
        }

        /**
         * Looks values up by column name, so column order in the query does not matter. Required
         * and optional fields follow the same rules as the positional parser.
         */
        override fun mapRowParser(): MapRowParser<Film> {
            return object : MapRowParser<Film> {
                override fun parseRow(columns: Map<String, Any?>): Film  {
                    val filmId = columns[Columns.FilmId.column] as String
                    val contentfulId = columns[Columns.ContentfulId.column] as String
                    val title = columns[Columns.Title.column] as String
                    val movieArtworkId = columns[Columns.MovieArtWorkId.column] as? String
                    val directedBy = columns[Columns.DirectedBy.column] as String
                    val producedBy = columns[Columns.ProducedBy.column] as String
                    val cinematography = columns[Columns.Cinematography.column] as? String
                    val dateConverter = com.evviren.nyarchives.data.DateConverter()
                    val releaseDate = dateConverter.toDate(columns[Columns.ReleaseDate.column] as? String)
                    val releaseString = columns[Columns.ReleaseString.column] as String
                    val info = columns[Columns.Info.column] as? String
                    val credits = columns[Columns.Credits.column] as? String
                    val netflixLink = columns[Columns.NetflixLink.column] as? String
                    val timelineDate = DateConverter().toDate(columns[Columns.TimelineDate.column] as String)!!

                    return com.evviren.nyarchives.data.film.Film(
                        filmId,
                        contentfulId,
                        title,
                        movieArtworkId,
                        directedBy,
                        producedBy,
                        cinematography,
                        releaseDate,
                        releaseString,
                        info,
                        credits,
                        netflixLink,
                        timelineDate
                    )
                }
            }
        }

        /**
         * Removes the timeline entry for the id first, then the film row. Anko binds {itemId} to
         * contentfulId as a query argument.
         */
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            TimelineObject.deleteItem(database, contentfulId)
            database.delete(
                TableName,
                Columns.ContentfulId.column + " = {itemId}", "itemId" to contentfulId
            )
        }

        /**
         * Expects "sys" with the entry id and "fields" where each field is an object keyed by
         * "en-US". The !! calls make filmId, filmTitle, directedBy, producedBy, releaseDateformat
         * and orderingDate required, and any of them missing throws. Several JSON names differ
         * from the columns: filmTitle→title, releaseDateformat→releaseString,
         * orderingDate→timelineDate.
         */
        override fun fromJSON(json: JsonObject): Film {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!

            val dateConverter = DateConverter()

            val filmId = fields.obj("filmId")?.string("en-US")!!
            val contentfulId = sys.string("id")!!
            val title = fields.obj("filmTitle")?.string("en-US")!!
            // The whole "en-US" object under "movieArtwork" is handed to extractId, so a missing
            // artwork passes null.
            val movieArtworkId = com.evviren.nyarchives.data.helpers.extractId(fields.obj("movieArtwork")?.obj("en-US"))
            val directedBy = fields.obj("directedBy")?.string("en-US")!!
            val producedBy = fields.obj("producedBy")?.string("en-US")!!
            val cinematography = fields.obj("cinematography")?.string("en-US")
            val releaseDate = dateConverter.toDate(fields.obj("releaseDate")?.string("en-US"))
            val releaseString = fields.obj("releaseDateformat")?.string("en-US")!!
            val info = fields.obj("info")?.string("en-US")
            val credits = fields.obj("credits")?.string("en-US")
            val netflixLink = fields.obj("netflixLink")?.string("en-US")
            val singleEntryDate = fields.obj("orderingDate")?.string("en-US")!!
            // The ordering date must both exist and convert, otherwise parsing fails here.
            val timelineDate = dateConverter.toDate(singleEntryDate)!!

            return com.evviren.nyarchives.data.film.Film(
                filmId,
                contentfulId,
                title,
                movieArtworkId,
                directedBy,
                producedBy,
                cinematography,
                releaseDate,
                releaseString,
                info,
                credits,
                netflixLink,
                timelineDate
            )
        }

        /**
         * Order matters: the film row is inserted before the timeline entry. If parsing or insert
         * throws, no timeline entry is written. Any exception is logged and rethrown, so the
         * caller still sees the failure.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Film {
            try {
                val result = fromJSON(json)
                result.insert(database)
                Log.d("[ContentfulSync]", "Inserted Film")
                TimelineObject.insertFilm(database, result)
                return result
            } catch (e: Exception) {
                // The message text is kept as is, and a missing localized message adds nothing.
                Log.d("Parsing", "Album failed to insert" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        /**
         * Overload for the requery database: it fills only the search table, with no main row and
         * no timeline entry.
         */
        fun createAndInsert(database: io.requery.android.database.sqlite.SQLiteDatabase, json: JsonObject): Film {
            try {
                val result = fromJSON(json)
                result.insertFTS4(database)
                return result
            } catch (e: Exception) {
                Log.d("Parsing", "Album failed to insert" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        /**
         * Returns the title, or the artwork id when searchAsset is true, for one contentfulId. Any
         * failure returns null instead of throwing.
         */
        fun nameForObjectWithID(contentfulId : String, searchAsset: Boolean = false) : String? {

            // The database comes from Koin, so a NYDatabase must be registered before this is
            // called.
            val database  = get<NYDatabase>()

            return try {
                val stringMap = database.use {
                    // The where clause interpolates the enum entry itself, whose name ContentfulId
                    // still matches the column because SQLite identifiers ignore case.
                    select(TableName, (if (searchAsset) Columns.MovieArtWorkId.column else Columns.Title.column))
                        .whereArgs("${Columns.ContentfulId} = {contentfulId}", "contentfulId" to contentfulId)
                        .exec {
                            // With no matching row, moveToFirst returns false and getString(0)
                            // throws, which the catch below turns into null.
                            moveToFirst()
                            getString(0)
                        }
                }
                stringMap

            } catch (e: Exception) {
                // Covers a missing row, a missing database table and any other query error alike.
                null
            }

        }

        /**
         * Shared source of column names for inserts, search values, both parsers and queries. The
         * entry order matches the order the positional parser reads, so reordering or inserting
         * entries must be mirrored there.
         */
        enum class Columns(val column : String) {

            FilmId("filmId"),
            ContentfulId("contentfulId"),
            Title("title"),
            MovieArtWorkId("movieArtworkId"),
            DirectedBy("directedBy"),
            ProducedBy("producedBy"),
            Cinematography("cinematography"),
            ReleaseDate("releaseDate"),
            ReleaseString("releaseString"),
            Info("info"),
            Credits("credits"),
            NetflixLink("netflixLink"),
            TimelineDate("timelineDate");
        }

    }
}
