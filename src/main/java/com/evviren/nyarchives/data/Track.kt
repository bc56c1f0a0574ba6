/*
 * Stores content-service track records in the SQLite "Track" table and in a full-text search table
 * named "VirtualTrack", and reads them back as Track objects. Data comes in as JSON through
 * fromJSON, and createAndInsert writes it to either database. On the main database it also writes
 * one TrackArtistReference row per linked artist. Reads go through a positional row parser or a
 * map parser keyed by column name, and both build Track in constructor order. The Columns enum
 * supplies the names used by insert, FTS5, the map parser and the queries, so those names must
 * match the table schema.
 */
package com.evviren.nyarchives.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.existInFTS4
import com.evviren.nyarchives.data.helpers.extractId
import com.evviren.nyarchives.data.helpers.toBoolean
import com.evviren.nyarchives.data.helpers.toLong
import com.evviren.nyarchives.database.NYDatabase
import java.util.Date
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Track(
    var trackId: String?,
    override var contentfulId: String,
    var title: String,
    var releaseDate: Date?,
    var session: String?,
    var producer: String?,
    var musicians: String?,
    var label: String?,
    var publishingInfo: String?,
    var pritatec: String?,
    var length: String?,
    var free: Boolean,
    var outtake: Boolean = false,
    var searchTags: String? = null
): ContentfulItem {
    /**
     * Always the constant "Track", the same table the companion queries.
     */
    override val tableName: String = TableName

    /**
     * Booleans are stored as Long via toLong and releaseDate as a string via DateConverter;
     * insertOrThrow returns the new row id and throws on a constraint failure instead of returning
     * -1.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow("Track",
            Columns.TrackId.column to trackId,
            Columns.ContentfulId.column to contentfulId,
            Columns.Title.column to title,
            Columns.ReleaseDate.column to DateConverter().toString(releaseDate),
            Columns.Session.column to session,
            Columns.Producer.column to producer,
            Columns.Musicians.column to musicians,
            Columns.Label.column to label,
            Columns.PublishingInfo.column to publishingInfo,
            Columns.Pritatec.column to pritatec,
            Columns.Length.column to length,
            Columns.Free.column to free.toLong(),
            Columns.Outtake.column to outtake.toLong(),
            Columns.SearchTags.column to searchTags
        )
    }

    /**
     * Uses the requery SQLiteDatabase, not the Android one, so it can be called against a search
     * database separate from the Track table. An existing row with this contentfulId is updated in
     * place; otherwise a row is inserted with CONFLICT_REPLACE.
     */
    fun insertFTS4(database: io.requery.android.database.sqlite.SQLiteDatabase) {
        if (database.existInFTS4("Track", contentfulId)) {
            database.update(
                "VirtualTrack",
                FTS5,
                "contentfulId = ?",
                arrayOf(contentfulId)
            )
        } else {
            database.insertWithOnConflict("VirtualTrack", null, FTS5, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }


    /**
     * Only the text fields are put into the search table, not releaseDate, pritatec, length, free
     * or outtake. A new ContentValues is built on every access.
     */
    val FTS5: ContentValues
        get() = ContentValues().apply {
            put(Columns.TrackId.column, trackId)
            put(Columns.ContentfulId.column, contentfulId)
            put(Columns.Title.column, title)
            put(Columns.Session.column, session)
            put(Columns.Producer.column, producer)
            put(Columns.Musicians.column, musicians)
            put(Columns.Label.column, label)
            put(Columns.PublishingInfo.column, publishingInfo)
            put(Columns.SearchTags.column, searchTags)
        }

    /**
     * KoinComponent lets the companion resolve NYDatabase with get() in trackForIds and
     * nameForObjectWithID.
     */
    companion object : NYADataFactory<Track>, KoinComponent {

        const val TableName = "Track"

        /**
         * The declaration order matches the Track constructor and the positional rowParser, which
         * reads 14 columns in this order; a SELECT * read positionally only works if the table's
         * columns are in this same order.
         */
        enum class Columns(val column: String) {
            TrackId("trackId"),
            ContentfulId("contentfulId"),
            Title("title"),
            ReleaseDate("releaseDate"),
            Session("session"),
            Producer("producer"),
            Musicians("musicians"),
            Label("label"),
            PublishingInfo("publishingInfo"),
            Pritatec("pritatec"),
            Length("length"),
            Free("free"),
            Outtake("outtake"),
            SearchTags("searchTags")
        }

        /**
         * startIndex lets Track be read from a joined row whose Track columns begin at an offset,
         * and finalRow exposes the index just past the last column read. For example, with start
         * 3, finalRow becomes 17 after one parse. With resetAfterParse false the index stays
         * advanced, so the parser is only good for one row.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Track> {
            class TrackRowParser(val start: Int, val resetAfterParse: Boolean) : NYRowParser<Track> {
                private var finalIndex = start

                override val finalRow: Int
                    get() = finalIndex

                /**
                 * The first three columns are cast with as and throw on null or a non-String
                 * value, while the optional ones use as? and become null. free and outtake must
                 * arrive as Long.
                 */
                override fun parseRow(columns: Array<Any?>): Track {
                    val track = Track(
                        columns[finalIndex++] as String,
                        columns[finalIndex++] as String,
                        columns[finalIndex++] as String,
                        DateConverter().toDate(columns[finalIndex++] as? String),
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        (columns[finalIndex++] as Long).toBoolean(),
                        (columns[finalIndex++] as Long).toBoolean(),
                        columns[finalIndex++] as? String
                    )
                    // Rewind so the next row is read from the start column again
                    if (resetAfterParse) {
                        finalIndex = start
                    }
                    return track
                }
            }
            return TrackRowParser(startIndex, resetAfterParse)
        }


        /**
         * Reads by column name, so column order and extra joined columns do not matter, but a
         * missing free or outtake key throws on the Long cast.
         */
        override fun mapRowParser(): MapRowParser<Track> {
            class TrackMapRowParser : MapRowParser<Track> {
                override fun parseRow(columns: Map<String, Any?>) =
                    Track(
                        columns[Columns.TrackId.column] as String,
                        columns[Columns.ContentfulId.column] as String,
                        columns[Columns.Title.column] as String,
                        DateConverter().toDate(columns[Columns.ReleaseDate.column] as? String),
                        columns[Columns.Session.column] as? String,
                        columns[Columns.Producer.column] as? String,
                        columns[Columns.Musicians.column] as? String,
                        columns[Columns.Label.column] as? String,
                        columns[Columns.PublishingInfo.column] as? String,
                        columns[Columns.Pritatec.column] as? String,
                        columns[Columns.Length.column] as? String,
                        (columns[Columns.Free.column] as Long).toBoolean(),
                        (columns[Columns.Outtake.column] as Long).toBoolean(),
                        columns[Columns.SearchTags.column] as? String
                    )
            }
            return TrackMapRowParser()
        }

        /**
         * Each field is an object keyed by the "en-US" locale. A missing "fields", trackId, id or
         * title throws a NullPointerException through !!. free and outtake default to false when
         * absent, and outtake is read from the key "outTake".
         */
        override fun fromJSON(json: JsonObject): Track {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")
            return Track(
                trackId = fields.obj("trackId")?.string("en-US")!!,
                contentfulId = sys?.string("id")!!,
                title = fields.obj("title")?.string("en-US")!!,
                releaseDate = DateConverter().toDate(fields.obj("releaseDate")?.string("en-US")),
                session = fields.obj("session")?.string("en-US"),
                producer = fields.obj("producer")?.string("en-US"),
                musicians = fields.obj("musicians")?.string("en-US"),
                label = fields.obj("label")?.string("en-US"),
                publishingInfo = fields.obj("publishingInfo")?.string("en-US"),
                pritatec = fields.obj("pritatec")?.string("en-US"),
                length = fields.obj("length")?.string("en-US"),
                free = fields.obj("free")?.boolean("en-US") ?: false,
                outtake = fields.obj("outTake")?.boolean("en-US") ?: false,
                searchTags = fields.obj("searchTags")?.string("en-US")
            )
        }

        /**
         * The track row is inserted before its artist references, and nothing here rolls it back
         * if a later step fails. Any exception is logged under "Parsing" and rethrown.
         */
        override fun createAndInsert(database: SQLiteDatabase, json : JsonObject) : Track {
            try {
                val track = fromJSON(json).also { it.insert(database) }
                Log.d("[ContentfulSync]", "Inserted Track ${track.trackId} Free: ${track.free}")
                // The artist list is fields.artist["en-US"]; when it is missing no references are
                // written, and entries whose id cannot be extracted are skipped.
                json.obj("fields")?.obj("artist")?.array<JsonObject>("en-US")?.let { artists ->
                    artists.forEach {
                        it.extractId()?.also{
                            TrackArtistReference(it, track.contentfulId).insert(database)
                        }
                    }
                    print("Foo")
                }
              return track
            }
            catch (e : Exception) {
               Log.d("Parsing", e.localizedMessage ?: "")
                throw e
            }

        }

        /**
         * This overload writes only the search-table row, with no Track table row and no artist
         * references.
         */
        fun createAndInsert(database: io.requery.android.database.sqlite.SQLiteDatabase, json : JsonObject) : Track {
            try {
                val track = fromJSON(json).also { it.insertFTS4(database) }
                return track
            }
            catch (e : Exception) {
                Log.d("Parsing", e.localizedMessage ?: "")
                throw e
            }

        }

        /**
         * Besides the track row, the album and outtake reference rows keyed by this contentfulId
         * are removed; the bind name "trackId" holds the contentfulId here.
         */
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            database.delete(TableName, "${Columns.ContentfulId.column} = {trackId}", "trackId" to contentfulId)
            AlbumTrackReference.deleteTrackReference(database, contentfulId)
            AlbumOuttakeTrackReference.deleteTrackReference(database, contentfulId)
        }

        /**
         * Matches the trackId column, not contentfulId, and returns the first distinct row or
         * null. Any exception is logged and also turned into null.
         */
        fun withTrackId(database : SQLiteDatabase, trackId : String) : Track? =
            try {
                database.select(TableName)
                    .whereArgs("${Columns.TrackId.column} == {trackId}", "trackId" to trackId)
                    .distinct()
                    .parseList(mapRowParser()).getOrNull(0)
            }
            catch(e : Exception) {
                Log.d("!@#", "Error: $e")
                null
            }

        /**
         * Matches on contentfulId; no matching row gives null.
         */
        fun withContentfulId(database : SQLiteDatabase, contentfulId : String) : Track? =
            database.select(TableName)
                .whereArgs("${Columns.ContentfulId.column} == {contentfulId}", "contentfulId" to contentfulId)
                .parseOpt(mapRowParser())

        /**
         * With filter true the Track side is matched on contentfulId, otherwise on the trackId
         * column. Albums come back in ascending releaseDate order, and the cursor is closed after
         * parsing.
         */
        fun getAlbumsFromTrackId(
            database : SQLiteDatabase,
            trackId : String,
            filter : Boolean = false
        ) : List<Album> {
            return database.rawQuery(
                """
                        SELECT Album.* FROM AlbumTrackReference
	                    INNER JOIN Track ON AlbumTrackReference.trackId = Track.contentfulId
	                    INNER JOIN Album ON AlbumTrackReference.albumId = Album.contentfulId
                        WHERE Track.${when(filter) {
                        true ->  Columns.ContentfulId.column
                        false -> Columns.TrackId.column
                    }} = ?
                        ORDER BY Album.releaseDate ASC
                    """.trimIndent(), arrayOf(trackId)
            ).let { cursor -> cursor.parseList(Album.mapRowParser()).also { cursor.close() } }
        }

        // Tracks with the given trackIds that have an pritatec, with their outtake flag filled in
        fun tracksForIds(database : SQLiteDatabase, trackIds : List<String>) : List<Track> = database.rawQuery(
            """
                SELECT * FROM Track t
                WHERE ${Columns.TrackId.column} in (${"?,".repeat(trackIds.size).removeSuffix(",")}) AND ${Columns.Pritatec.column} NOT NULL
                 """.trimIndent(), trackIds.toTypedArray()
        ).let { cursor -> cursor.parseList(mapRowParser()).also { cursor.close() } }.onEach {
            // The stored outtake column is not used here; each track's flag is recomputed from
            // AlbumOuttakeTrackReference, one lookup per track, and the contentfulId is passed as
            // the trackId argument.
            it.outtake = Track.isOuttake(database, it.contentfulId)
        }

        /**
         * Builds one placeholder per id, so two ids give "?,?". Unlike tracksForIds there is no
         * non-null pritatec filter and outtake keeps its stored value.
         */
        fun tracksForPritatecIds(database : SQLiteDatabase, pritatecIds : List<String>) : List<Track> = database.rawQuery(
            """
                SELECT * FROM Track t
                WHERE ${Columns.Pritatec.column} in (${"?,".repeat(pritatecIds.size).removeSuffix(",")})
                 """.trimIndent(), pritatecIds.toTypedArray()
        ).let { cursor -> cursor.parseList(mapRowParser()).also { cursor.close() } }

        /**
         * Resolves NYDatabase through Koin and runs tracksForIds inside its use block, so callers
         * need no database handle.
         */
        fun trackForIds(trackIds : List<String>) : List<Track> = get<NYDatabase>().use{ tracksForIds(this, trackIds) }

        /**
         * Delegates to AlbumOuttakeTrackReference.foundTrack with the id it is given.
         */
        fun isOuttake(database : SQLiteDatabase,  trackId : String) =
            AlbumOuttakeTrackReference.foundTrack(database, trackId)

        /**
         * Returns the title from the first row of the select. Any exception, including reading
         * from an empty cursor when nothing matches, yields null.
         */
        fun nameForObjectWithID(contentfulId: String) : String? {
            return try {
                get<NYDatabase>().use {
                    select(TableName, Columns.Title.column)
                        .whereArgs("${Columns.ContentfulId} = {contentfulId}", "contentfulId" to contentfulId)
                        .exec { moveToFirst(); getString(0) }
                }
            } catch (ex: Exception) {
                null
            }
        }

        /**
         * Returns every track with free = 1. Rows are parsed positionally from column 0, with
         * reset after each row so every row starts again at column 0; this relies on the table's
         * column order matching Columns.
         */
        fun getSongOfTheDay(database : SQLiteDatabase) : List<Track> =
            database.rawQuery(
                """
                        SELECT * FROM Track 
                        WHERE free = 1
                        """, null
            ).let { cursor -> cursor.parseList(rowParser(0, true)).also { cursor.close() } }
    }
}
