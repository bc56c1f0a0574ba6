/*
 * Maps playlist entries among three forms: Contentful-style JSON with "en-US" localized fields,
 * rows of the "Playlist" SQLite table, and rows of the "VirtualPlaylist" full-text table on a
 * requery database. Incoming JSON goes through fromJSON, then insert plus PlaylistTrackReference
 * links, or insertFTS4 for the search table. Reads come back through the positional or name-keyed
 * row parsers. The Columns enum supplies the column names used by every query, insert and parser,
 * so the parsers and inserts agree on one schema. Track lists come from joining Track with
 * PlaylistTrackReference on the playlist's contentfulId.
 */
package com.evviren.nyarchives.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.existInFTS4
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
 * Every field except contentfulId may be null. contentfulId is the key used for lookups, deletes,
 * search-table updates and track links.
 */
data class DefaultPlaylist(var playlistId: String?,
                           override var contentfulId: String,
                           var title: String?,
                           var titleImageId: String?,
                           var order: Long?,
                           var creator: String?,
                           var albumArtId: String?,
                           var description: String?,
                           var creationDate: Date?, ) : ContentfulItem {

    override val tableName: String
        get() = TableName

    companion object : NYADataFactory<DefaultPlaylist>, KoinComponent {

        const val TableName = "Playlist"

        /**
         * The returned parser reads nine consecutive columns from a moving index. If
         * resetAfterParse is false, finalRow afterwards points past this playlist's columns, so a
         * caller can keep parsing joined columns. For example, startIndex 0 gives finalRow 9. If
         * it is true, the index returns to startIndex so each row of a list parses from the same
         * place.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<DefaultPlaylist> {
            return object : NYRowParser<DefaultPlaylist> {
                private var finalIndex = startIndex
                fun getStartIndex(): Int = startIndex
                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>): DefaultPlaylist {
                    val dateConverter = DateConverter()
                    // The column order here must match Columns and insert. The date column is cast
                    // to a non-null String, so a row needs a stored date.
                    val playlist = DefaultPlaylist(
                             playlistId = columns[finalIndex++] as String?,
                            contentfulId = columns[finalIndex++] as String,
                            title = columns[finalIndex++] as String?,
                            titleImageId = columns[finalIndex++] as? String,
                            order = columns[finalIndex++] as? Long,
                            creator = columns[finalIndex++] as? String,
                            albumArtId = columns[finalIndex++] as? String,
                            description = columns[finalIndex++] as? String,
                            creationDate = dateConverter.toDate(columns[finalIndex++] as String)!!)
                    // Without this reset, a parser reused across rows would read past the end of
                    // the second row.
                    if (resetAfterParse) finalIndex = startIndex
                    return playlist
                }
            }
        }


        /**
         * Reads by column name rather than position, so column order in the result set does not
         * matter.
         */
        override fun mapRowParser(): MapRowParser<DefaultPlaylist> {
            return object : MapRowParser<DefaultPlaylist> {
                override fun parseRow(columns: Map<String, Any?>): DefaultPlaylist {
                    val dateConverter = DateConverter()
                    val playlist = DefaultPlaylist(
                            playlistId = columns[Columns.PlayListId.column] as String?,
                            contentfulId = columns[Columns.ContentfulId.column] as String,
                            title = columns[Columns.Title.column] as String?,
                            titleImageId = columns[Columns.TitleImageId.column] as? String,
                            order = columns[Columns.Order.column] as? Long,
                            creator = columns[Columns.Creator.column] as? String,
                            albumArtId = columns[Columns.AlbumArtId.column] as? String,
                            description = columns[Columns.Description.column] as? String,
                            creationDate = dateConverter.toDate(columns[Columns.CreationDate.column] as String)!!)
                    return playlist
                }
            }
        }

        /**
         * Fields sit under "fields" and are keyed by locale. The id and update time come from
         * "sys".
         */
        override fun fromJSON(json: JsonObject): DefaultPlaylist {

            val fields = json.obj("fields")
            val sys = json.obj("sys")

            val dateConverter = DateConverter()
            val playlist =
                    DefaultPlaylist(
                            albumArtId = getUrlImg(fields?.obj("fullsizeAlbumArt")),
                               title = fields?.obj("title")?.string("en-US"),
                               order = fields?.obj("order")?.long("en-US") ?: 0,
                             creator = fields?.obj("creator")?.string("en-US"),
                         creationDate = dateConverter.toDate(sys?.string("updatedAt")),
                           contentfulId = sys?.string("id")!!,
                            playlistId = fields?.obj("playlistId")?.string("en-US"),
                            description = getDescription(fields?.obj("description")),
                        titleImageId = getUrlImg(fields?.obj("titleImage")))
            return playlist
        }

        /**
         * Returns the linked asset's id found at "en-US.sys.id", or null if any level is missing.
         */
        private fun getUrlImg(json: JsonObject?): String? {
            json ?: return null
            return json.obj("en-US")?.obj("sys")?.string("id")
        }

        // Joins the "value" texts of the rich-text nodes, separated by line breaks
        fun getDescription(json: JsonObject?): String {
            json ?: return ""
            var out = ""
            var isFirst = true
            // Walks two levels: outer content nodes, then each one's inner content nodes. Values
            // from all of them are joined in document order.
            json.obj("en-US")?.array<JsonObject>("content")?.forEach {
                it.array<JsonObject>("content")?.forEach {
                    if (isFirst) {
                        isFirst = false
                        // If the first node has no "value", toString turns the null into the text
                        // "null".
                        out = it.string("value").toString()
                    } else {
                        // The separator is a space, newline, space. For values "A" and "B" the
                        // result is "A \n B".
                        out = out + " \n " + it.string("value")
                    }
                }
            }

            return out
        }


        /**
         * The playlist row is written before its track references. The references come from
         * "fields.tracks.en-US". Any failure is logged and rethrown, so the caller sees it.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): DefaultPlaylist {
            try {
                val playlist = fromJSON(json)
                val fields = json.obj("fields")
                playlist.insert(database)
                Log.d("[ContentfulSync]", "Inserted Playlist")
                val tracks = fields?.obj("tracks")?.array<JsonObject>("en-US")
                PlaylistTrackReference.createAndInsert(database, playlist.contentfulId, tracks)
                Log.d("Parsing", "Inserted Playlist "+playlist.contentfulId + " "+ playlist.title )
                return playlist
            } catch (ex: Exception) {
                Log.d("Parsing", "Playlist failed to insert " + (ex.localizedMessage ?: ""))
                throw ex
            }
        }


        /**
         * Writes only to the search table. No "Playlist" row and no track references are created
         * here.
         */
        fun createAndInsert(database: io.requery.android.database.sqlite.SQLiteDatabase, json: JsonObject): DefaultPlaylist {
            try {
                val playlist = fromJSON(json)
                playlist.insertFTS4(database)
                return playlist
            } catch (ex: Exception) {
                Log.d("Parsing", "Playlist failed to insert " + (ex.localizedMessage ?: ""))
                throw ex
            }
        }


        // need to delete the PlaylistTrackReference
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            // The row is removed first, then every PlaylistTrackReference row for the same
            // contentfulId.
            database.delete(TableName, "${Columns.ContentfulId.column} = {contentfulId}", "contentfulId" to contentfulId)

            PlaylistTrackReference.deletePlaylistReferences(database, contentfulId)
        }


        /**
         * Looks up by the playlistId column, not contentfulId. It returns null when no row
         * matches.
         */
        fun withPlaylistId(playlistId: String): DefaultPlaylist? {
            val db = get<NYDatabase>()
            val out: DefaultPlaylist? = db.use {
                select(TableName).whereArgs("${Columns.PlayListId.column} = {playlistId}",
                        "playlistId" to playlistId).parseOpt(rowParser())
            }
            return out
        }



        /**
         * Looks up by contentfulId. It returns null when no row matches.
         */
        fun playlistWithId(playlistlId: String): DefaultPlaylist? {
            val db = get<NYDatabase>()
            val out: DefaultPlaylist? = db.use {
                select(TableName).whereArgs("${Columns.ContentfulId.column} = {contentfulId}",
                        "contentfulId" to playlistlId).parseOpt(rowParser())
            }
            return out

        }

        /**
         * Returns the title from the first matching row. Any exception, including an empty result,
         * leaves the result null.
         */
        fun nameForObjectWithID(contentfulId: String): String? {
            var out: String? = null
            val db = get<NYDatabase>()
            try {
                out = db.use {
                    select(TableName, Columns.Title.column)
                            .whereArgs("${Columns.ContentfulId} = {contentfulId}", "contentfulId" to contentfulId)
                            .exec {
                                moveToFirst()
                                getString(0)
                            }
                }
            } catch (ex: Exception) {

            }
            return out
        }

        /**
         * Returns every stored playlist. Each row is parsed from column 0 because the parser
         * resets after every row.
         */
        fun getPlaylists(database: SQLiteDatabase): List<DefaultPlaylist> {
            Log.d("Playlist", "Getting default playlists")
            val query = "SELECT * FROM $TableName p"
            val cursor = database.rawQuery(query, null)
            val results = cursor.parseList(rowParser(0, true))
            cursor.close()
            return results
        }

        /**
         * These are the database column names. Order and CreationDate map to "playlistOrder" and
         * "playlistDate" rather than their field names.
         */
        enum class Columns(val column: String) {
            PlayListId("playlistId"),
            ContentfulId("contentfulId"),
            Title("title"),
            TitleImageId("titleImageId"),
            Order("playlistOrder"),
            Creator("creator"),
            AlbumArtId("albumArtId"),
            Description("description"),
            CreationDate("playlistDate"),
        }
    }

    /**
     * The date is stored as a string by DateConverter, and the row parsers convert it back with
     * the same converter. It throws if SQLite rejects the row.
     */
    override fun insert(database: SQLiteDatabase): Long {
        val dateConverter = DateConverter()
        return database.insertOrThrow(TableName,
                Columns.PlayListId.column to playlistId,
                Columns.ContentfulId.column to contentfulId,
                Columns.Title.column to title,
                Columns.TitleImageId.column to titleImageId,
                Columns.Order.column to order,
                Columns.Creator.column to creator,
                Columns.AlbumArtId.column to albumArtId,
                Columns.Description.column to description,
                Columns.CreationDate.column to dateConverter.toString(creationDate))
    }

    /**
     * If existInFTS4 finds the contentfulId, the search-table row is updated in place. Otherwise
     * it is inserted, and CONFLICT_REPLACE overwrites any clashing row.
     */
    fun insertFTS4(database: io.requery.android.database.sqlite.SQLiteDatabase) {
        if (database.existInFTS4(TableName, contentfulId)) {
            database.update("VirtualPlaylist",
                    getFTS5(),
                    "contentfulId = ?", arrayOf(contentfulId))

        } else {
            database.insertWithOnConflict("VirtualPlaylist",
                    null,
                    getFTS5(),
                    SQLiteDatabase.CONFLICT_REPLACE)
        }

    }


    /**
     * Only five searchable columns go to "VirtualPlaylist". The image ids, description and date
     * are left out.
     */
    fun getFTS5(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(Columns.PlayListId.column, this.playlistId)
        contentValues.put(Columns.ContentfulId.column, this.contentfulId)
        contentValues.put(Columns.Title.column, this.title)
        contentValues.put(Columns.Order.column, this.order)
        contentValues.put(Columns.Creator.column, this.creator)

        return contentValues
    }


    /**
     * The subquery selects the track ids linked to this playlist's contentfulId, and the join
     * returns the matching Track rows. Track.rowParser starts at column 0, where SELECT * places
     * the Track columns.
     */
    fun tracks(database: SQLiteDatabase): List<Track> {

        val query = """
                            SELECT * FROM Track t
                            INNER JOIN (select trackId  from PlaylistTrackReference where playlistId = ?) ref
                            ON t.contentfulId = ref.trackId 
                            """
        // The cursor is closed after parsing. Results are fully materialized before it is closed.
        val cursor = database.rawQuery(query, arrayOf(this.contentfulId))
        val results = cursor.parseList(Track.rowParser(0, true))
        cursor.close()
        return results

    }
}
