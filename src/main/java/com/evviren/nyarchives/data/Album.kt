/*
 * Converts album records between localized JSON, a row in the Album table with its timeline entry
 * and reference rows, and a full-text search row. JSON enters through fromJSON. One
 * createAndInsert then writes the row, fills a missing timeline date from the release date, and
 * links artists, tracks and outtake tracks, while the requery overload writes only the search row.
 * Reads go the other way, through a positional row parser or a parser keyed by column name, and
 * the companion's lookups open the shared NYDatabase obtained from Koin. delete clears the row
 * together with its timeline entry and the three reference tables.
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

/**
 * Only albumId, contentfulId and title are required. Every other field defaults to null or false,
 * which is also what both parsers fall back to when a column is null or holds another type.
 */
data class Album(
        var albumId: String,
        override var contentfulId: String,
        var title: String,
        var musicians: String? = null,
        var releaseDate: Date? = null,
        var coverImageId: String? = null,
        var series: String? = null,
        var catalog: String? = null,
        var albumArtCredits: String? = null,
        var additionalCredits: String? = null,
        var recordedAt: String? = null,
        var producedBy: String? = null,
        var repriseLink: String? = null,
        var timelineDate: Date? = null,
        var free: Boolean = false,
        var hideFromTimeline: Boolean = false,
        var hideFromCabinet: Boolean = false,
        var outtakeTracksTitle: String? = null,
        var bootleg: Boolean = false
) : ContentfulItem {

    /**
     * Holds the same value as the companion's TableName and exposes it through ContentfulItem.
     */
    override val tableName: String = TableName

    /**
     * True only when the cover image id is set and non-empty and a release date exists. An empty
     * cover id gives false, the same as a null one.
     */
    val hasDetails: Boolean get() {
        return coverImageId != null && coverImageId?.isNotEmpty() ?: false && releaseDate != null
    }

    /**
     * Anko's insertOrThrow throws on failure instead of returning -1. Booleans are stored as Long
     * through toLong, and dates are stored as strings through DateConverter.
     */
    override fun insert(database: SQLiteDatabase): Long {
        // Albums without their own timeline date are placed at their release date
        if (timelineDate == null) {
            // This changes the object itself, so any caller that uses the album after insert sees
            // the filled timeline date.
            timelineDate = releaseDate
        }
        return database.insertOrThrow(TableName,
                Columns.AlbumId.column to albumId,
                Columns.Title.column to title,
                Columns.ContentfulId.column to contentfulId,
                Columns.Musicians.column to musicians,
                Columns.CoverImageId.column to coverImageId,
                Columns.ReleaseDate.column to DateConverter().toString(releaseDate),
                Columns.Series.column to series,
                Columns.Catalog.column to catalog,
                Columns.AlbumArtCredits.column to albumArtCredits,
                Columns.AdditionalCredits.column to additionalCredits,
                Columns.RecordedAt.column to recordedAt,
                Columns.ProducedBy.column to producedBy,
                Columns.RepriseLink.column to repriseLink,
                Columns.TimelineDate.column to DateConverter().toString(timelineDate),
                Columns.Free.column to free.toLong(),
                Columns.HideFromTimeline.column to hideFromTimeline.toLong(),
                Columns.HideFromCabinet.column to hideFromCabinet.toLong(),
                Columns.OuttakeTracksTitle.column to outtakeTracksTitle,
                Columns.Bootleg.column to bootleg.toLong())
    }

    fun insertFTS4(database: io.requery.android.database.sqlite.SQLiteDatabase) {
        // Keeps a single search row per contentfulId in the VirtualAlbum table: an existing row is
        // updated in place, and otherwise a new one is inserted.
        if (database.existInFTS4(TableName, contentfulId)) {
            database.update("Virtual$TableName", getFTS5(), "contentfulId = ?", arrayOf(contentfulId))
        } else {
            database.insertWithOnConflict("Virtual$TableName", null, getFTS5(), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Only the searchable text fields go in; dates, flags, cover id, reprise link and the two
     * credit fields are left out.
     */
    fun getFTS5() : ContentValues {
        val values = ContentValues()
        values.put(Columns.AlbumId.column, albumId)
        values.put(Columns.Title.column, title)
        values.put(Columns.ContentfulId.column, contentfulId)
        values.put(Columns.Musicians.column, musicians)
        values.put(Columns.Series.column, series)
        values.put(Columns.Catalog.column, catalog)
        values.put(Columns.RecordedAt.column, recordedAt)
        values.put(Columns.ProducedBy.column, producedBy)
        values.put(Columns.OuttakeTracksTitle.column, outtakeTracksTitle)
        return values
    }

    fun tracks(database: SQLiteDatabase): List<Track> {
        // SELECT * puts Track's own columns before the joined trackId and trackOrder, so a Track
        // parser starting at index 0 reads the track and ignores the trailing reference columns.
        // The reference table is filtered by this album's contentfulId, not by albumId.
        val cursor = database.rawQuery("""
                            SELECT * FROM Track t
                            INNER JOIN (select trackId, trackOrder from AlbumTrackReference where albumId = ?) ref
                            ON t.contentfulId = ref.trackId ORDER BY ref.trackOrder
                            """, arrayOf(contentfulId))
        // resetAfterParse is true because this single parser instance reads every row of the list
        // and must start each row at index 0.
        val queryParser = Track.rowParser(0, true)
        val result = cursor.parseList(queryParser)
        cursor.close()
        return result
    }

    fun artist(database: SQLiteDatabase): Artist? {
        val cursor = database.rawQuery("""
                            SELECT * FROM Artist a
                            INNER JOIN (select artistId from AlbumArtistReference where albumId = ?) ref
                            ON a.contentfulId = ref.artistId
                            """, arrayOf(contentfulId))

        // The map parser picks Artist fields by column name, so the extra artistId column from the
        // join does not shift anything.
        val queryParser = Artist.mapRowParser()
        // Null when no artist is linked; an album with several artist references gives the first
        // row's artist.
        val result = cursor.parseList(queryParser).firstOrNull()
        cursor.close()
        return result
    }

    fun tracksAndLyrics(database: SQLiteDatabase) : List<TrackAndLyrics> {
        val orderedTracks = TrackAndLyrics.forAlbum(database, contentfulId)
        val outtakeTracks = TrackAndLyrics.outtakeTracksforAlbum(database, contentfulId)
        // A null or empty outtake list returns the ordered tracks unchanged.
        if (outtakeTracks != null && outtakeTracks.isNotEmpty()) {
            // union keeps the regular tracks' order and appends the outtakes, dropping any outtake
            // equal to an item already present. A track listed in both therefore appears once.
            return orderedTracks.union(outtakeTracks).toList()
        }

        return orderedTracks
    }

    fun playableTracks(database: SQLiteDatabase): List<Track> {
        // Only tracks with a non-null pritatec are returned. Regular tracks come first in
        // trackOrder, then outtakes in their own trackOrder.
        val cursor = database.rawQuery("""
                    SELECT * FROM Track t
                        INNER JOIN (select trackId, trackOrder from AlbumTrackReference where albumId = ?) ref
                        ON t.contentfulId = ref.trackId where t.pritatec IS NOT NULL
                    ORDER BY ref.trackOrder
                    """, arrayOf(contentfulId))

        val queryParser = Track.rowParser(0, true)
        var result = cursor.parseList(queryParser).toList()
        cursor.close()
        // Same query shape as above, but against AlbumOuttakeTrackReference, so outtakes keep
        // their own ordering.
        val outtakeCursor = database.rawQuery("""
                    SELECT * FROM Track t
                        INNER JOIN (select trackId, trackOrder from AlbumOuttakeTrackReference where albumId = ?) ref
                        ON t.contentfulId = ref.trackId where t.pritatec IS NOT NULL
                    ORDER BY ref.trackOrder
                    """, arrayOf(contentfulId))

        val outtakeQueryParser = Track.rowParser(0, true)

        val outtakes = outtakeCursor.parseList(outtakeQueryParser).toList()

        outtakeCursor.close()
        // union builds an insertion-ordered set, so an outtake equal to a regular track is dropped
        // rather than repeated.
        result = result.union(outtakes).toList()

        return result
    }

    /**
     * Factory used to build albums from JSON or cursor rows, and to look them up or delete them by
     * id.
     */
    companion object : NYADataFactory<Album>, KoinComponent {
        const val TableName = "Album"

        /**
         * The first nineteen positions read by rowParser follow this declaration order. The map
         * parser and insert use these names instead of positions.
         */
        enum class Columns(val column: String) {
            AlbumId("albumId"),
            ContentfulId("contentfulId"),
            Title("title"),
            Musicians("musicians"),
            CoverImageId("coverImageId"),
            ReleaseDate("releaseDate"),
            Series("series"),
            Catalog("catalog"),
            AlbumArtCredits("albumArtCredits"),
            AdditionalCredits("additionalCredits"),
            RecordedAt("recordedAt"),
            ProducedBy("producedBy"),
            RepriseLink("repriseLink"),
            TimelineDate("timelineDate"),
            Free("free"),
            HideFromTimeline("hideFromTimeline"),
            HideFromCabinet("hideFromCabinet"),
            OuttakeTracksTitle("outtakeTracksTitle"),
            Bootleg("bootleg")
        }

        /**
         * Reads columns positionally from startIndex, one per field in Columns order. This lets an
         * album sit at any offset in a wider joined row.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Album> {
            class AlbumRowParser(val startIndex: Int) : NYRowParser<Album> {
                /**
                 * Advances by one for every column read. For example, startIndex 0 ends at 19
                 * after a row.
                 */
                private var finalIndex = startIndex

                /**
                 * Without a reset, this is the index just past the album's columns, so a following
                 * parser can start there. With a reset it is back at startIndex.
                 */
                override val finalRow: Int
                    get() = finalIndex

                /**
                 * Required fields use a hard cast and throw if the column is null or not a String.
                 * Flags are read as Long and become false when the value is null or not a Long.
                 */
                override fun parseRow(columns: Array<Any?>): Album {
                    val item = Album(
                            albumId = columns[finalIndex++] as String,
                            contentfulId = columns[finalIndex++] as String,
                            title = columns[finalIndex++] as String,
                            musicians = columns[finalIndex++] as? String,
                            releaseDate = DateConverter().toDate(columns[finalIndex++] as? String),
                            coverImageId = columns[finalIndex++] as? String,
                            series = columns[finalIndex++] as? String,
                            catalog = columns[finalIndex++] as? String,
                            albumArtCredits = columns[finalIndex++] as? String,
                            additionalCredits = columns[finalIndex++] as? String,
                            recordedAt = columns[finalIndex++] as? String,
                            producedBy = columns[finalIndex++] as? String,
                            repriseLink = columns[finalIndex++] as? String,
                            timelineDate = DateConverter().toDate(columns[finalIndex++] as? String),
                            free = (columns[finalIndex++] as? Long)?.toBoolean() ?: false,
                            hideFromTimeline = (columns[finalIndex++] as? Long)?.toBoolean() ?: false,
                            hideFromCabinet = (columns[finalIndex++] as? Long)?.toBoolean() ?: false,
                            outtakeTracksTitle = columns[finalIndex++] as? String,
                            bootleg = (columns[finalIndex++] as? Long)?.toBoolean() ?: false)
                    // Rewind so the same parser can read the next row from the same offset
                    if (resetAfterParse) {
                        finalIndex = startIndex
                    }

                    return item
                }
            }
            return AlbumRowParser(startIndex)
        }

        override fun mapRowParser(): MapRowParser<Album> {
            // Looks values up by column name, so column order and extra columns in the result do
            // not matter. A missing required name still fails its cast.
            class AlbumMapRowParser : MapRowParser<Album> {
                override fun parseRow(columns: Map<String, Any?>): Album {
                    return Album(
                            albumId = columns[Columns.AlbumId.column] as String,
                            contentfulId = columns[Columns.ContentfulId.column] as String,
                            title = columns[Columns.Title.column] as String,
                            musicians = columns[Columns.Musicians.column] as? String,
                            releaseDate = DateConverter().toDate(columns[Columns.ReleaseDate.column] as? String),
                            coverImageId = columns[Columns.CoverImageId.column] as? String,
                            series = columns[Columns.Series.column] as? String,
                            catalog = columns[Columns.Catalog.column] as? String,
                            albumArtCredits = columns[Columns.AlbumArtCredits.column] as? String,
                            additionalCredits = columns[Columns.AdditionalCredits.column] as? String,
                            recordedAt = columns[Columns.RecordedAt.column] as? String,
                            producedBy = columns[Columns.ProducedBy.column] as? String,
                            repriseLink = columns[Columns.RepriseLink.column] as? String,
                            timelineDate = DateConverter().toDate(columns[Columns.TimelineDate.column] as? String),
                            free = (columns[Columns.Free.column] as? Long)?.toBoolean() ?: false,
                            hideFromTimeline = (columns[Columns.HideFromTimeline.column] as? Long)?.toBoolean() ?: false,
                            hideFromCabinet = (columns[Columns.HideFromCabinet.column] as? Long)?.toBoolean() ?: false,
                            outtakeTracksTitle = columns[Columns.OuttakeTracksTitle.column] as? String,
                            bootleg = (columns[Columns.Bootleg.column] as? Long)?.toBoolean() ?: false)
                }
            }
            return AlbumMapRowParser()
        }

        override fun fromJSON (json: JsonObject): Album {
            // Both fields and sys are required; a missing object throws a NullPointerException,
            // which createAndInsert logs and rethrows.
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!

            val converter = DateConverter()

            // albumId, sys.id and title are mandatory. Every other field stays null or false when
            // its key or its "en-US" value is absent.
            val albumId = fields.obj("albumId")?.string("en-US")!!
            val contentfulId = sys.string("id")!!
            val title = fields.obj("title")?.string("en-US")!!
            val item = Album(albumId, contentfulId, title)
            item.musicians = fields.obj("musicians")?.string("en-US")
            item.releaseDate = converter.toDate(fields.obj("releaseDate")?.string("en-US"))
            item.series = fields.obj("series")?.string("en-US")
            item.catalog = fields.obj("catalog")?.string("en-US")
            item.albumArtCredits = fields.obj("albumArtCredits")?.string("en-US")
            item.recordedAt = fields.obj("recordedAt")?.string("en-US")
            item.repriseLink = fields.obj("repriseLink")?.string("en-US")
            item.timelineDate = converter.toDate(fields.obj("timelineDate")?.string("en-US"))
            // Booleans are read from the "en-US" value and default to false when the key is
            // absent.
            item.free = fields.obj("free")?.boolean_("en-US") ?: false
            item.additionalCredits = fields.obj("additionalCredits")?.string("en-US")
            item.hideFromTimeline = fields.obj("hideFromTimeLine")?.boolean_("en-US") ?: false
            item.hideFromCabinet = fields.obj("hideFromCabinet")?.boolean_("en-US") ?: false
            item.outtakeTracksTitle = fields.obj("outtakeTracksTitle")?.string("en-US")
            item.bootleg = fields.obj("bootLeg")?.boolean_("en-US") ?: false

            // Producers are joined into a single newline-separated string
            val producedByJson = fields.obj("producedBy")
            // Each array entry after the first is appended after a newline, so ["A","B"] becomes
            // "A\nB". A missing array leaves producedBy null.
            if (producedByJson != null) {
                val producers = producedByJson.array<String>("en-US")
                producers?.forEachIndexed { index, s ->
                    if (index > 0) {
                        item.producedBy += "\n"
                        item.producedBy += s
                    } else {
                        item.producedBy = s
                    }
                }
            }

            // The cover id is set only when the localized object exists and has at least one
            // entry; the id itself comes from extractId.
            val coverImageIdJson = fields.obj("fullsizeAlbumArt")?.obj("en-US")
            if (coverImageIdJson != null && coverImageIdJson.isNotEmpty()) {
                item.coverImageId = coverImageIdJson.extractId()
            }
            return item
        }

        /**
         * Writes the album row first, then its timeline entry and the artist, track and outtake
         * reference rows, all keyed by contentfulId.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Album {
            try {
                val item = Album.fromJSON(json)
                val fields = json.obj("fields")
                // insert runs before TimelineObject.insertAlbum, so the timeline receives an album
                // whose missing timelineDate has already been replaced by releaseDate.
                item.insert(database)
                Log.d("[ContentfulSync]", "Inserted Album")

                TimelineObject.insertAlbum(database, item, json)

                // The reference arrays may be null when a key is absent; each reference call
                // receives that null as it is.
                val artists = fields?.obj("artists")?.array<JsonObject>("en-US")
                AlbumArtistReference.createAndInsert(database, item.contentfulId, artists)

                val tracks = fields?.obj("tracks")?.array<JsonObject>("en-US")
                AlbumTrackReference.createAndInsert(database, item.contentfulId, tracks)

                val outtakeTracks = fields?.obj("outtakeTracks")?.array<JsonObject>("en-US")
                AlbumOuttakeTrackReference.createAndInsert(database, item.contentfulId, outtakeTracks)

                return item
            } catch (e: Exception) {
                // The failing JSON and the error message are logged, then the exception is
                // rethrown so the caller still sees the failure.
                Log.d("Parsing", "Album failed to insert json: " + json + " ERROR" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        /**
         * Same parse as the other overload, but it writes only the search row into the requery
         * database and touches no album, timeline or reference rows.
         */
        fun createAndInsert(database: io.requery.android.database.sqlite.SQLiteDatabase, json: JsonObject): Album {
            try {
                val item = Album.fromJSON(json)
                item.insertFTS4(database)

                return item
            } catch (e: Exception) {
                Log.d("Parsing", "Album failed to insert json: " + json + " ERROR" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        /**
         * Removes the album row and then everything keyed by the same contentfulId: the timeline
         * entry and the track, artist and outtake references.
         */
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            database.delete(TableName, "contentfulId = {contentfulId}", "contentfulId" to contentfulId)
            TimelineObject.deleteItem(database, contentfulId)
            AlbumTrackReference.deleteAlbumReferences(database, contentfulId)
            AlbumArtistReference.deleteAlbumReferences(database, contentfulId)
            AlbumOuttakeTrackReference.deleteAlbumReferences(database, contentfulId)
        }

        fun withAlbumId(albumId: String) : Album? {
            // use opens the Koin-provided NYDatabase and runs the query inside it. The parser does
            // not rewind because parseOpt reads at most one row, and the result is null when
            // nothing matches.
            return get<NYDatabase>().use {
                return@use select(Album.TableName)
                        .whereArgs("${Columns.AlbumId.column} = {albumId}", "albumId" to albumId)
                        .parseOpt(Album.rowParser(0, false))
            }
        }

        /**
         * Same lookup as withAlbumId, but matched on contentfulId instead of albumId.
         */
        fun albumWithId(contentfulId: String) : Album? {
            return get<NYDatabase>().use {
                return@use select(Album.TableName)
                        .whereArgs("${Columns.ContentfulId.column} = {contentfulId}", "contentfulId" to contentfulId)
                        .parseOpt(Album.rowParser(0, false))
            }
        }

        /**
         * Returns one album flagged free, or null when there is none. No ORDER BY is given, so
         * with several free albums the choice is whatever row the query yields first.
         */
        fun getFree() : Album? {
            return get<NYDatabase>().use {
                return@use select(Album.TableName)
                        .whereArgs("free = 1").limit(1)
                        .parseOpt(Album.rowParser(0, false))
            }
        }

        /**
         * Reads only the title column for the given contentfulId.
         */
        fun nameForObjectWithID(contentfulId: String) : String? {
            return try {
                get<NYDatabase>().use {
                    return@use select(Album.TableName, Columns.Title.column)
                            .whereArgs("${Columns.ContentfulId} = {contentfulId}", "contentfulId" to contentfulId)
                            .exec {
                                // On an empty result moveToFirst returns false and getString then
                                // throws. That exception, like any other here, is caught and
                                // turned into null.
                                moveToFirst()
                                getString(0)
                            }
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
