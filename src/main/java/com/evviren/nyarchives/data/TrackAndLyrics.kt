/*
 * Loads tracks together with their optional lyrics from SQLite by left-joining each Track row to a
 * Lyrics row on trackId. Each query has a variant that gets NYDatabase from Koin and runs inside
 * its use block. That variant hands the block's receiver to an overload taking an open
 * SQLiteDatabase, so callers that already hold a database can reuse it. Every query selects Track
 * columns first and Lyrics columns next, and the shared Parser reads them by position in that
 * order.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.koin.standalone.KoinComponent

data class TrackAndLyrics(
    val track: Track,
    val lyrics: Lyrics?
) {
    companion object : KoinComponent {
        fun forAlbum(albumId: String): List<TrackAndLyrics> {
            return getKoin().get<NYDatabase>().use {
                forAlbum(this, albumId)
            }
        }

        fun forTrack(trackId: String): TrackAndLyrics? {
            return getKoin().get<NYDatabase>().use {
                forTrack(this, trackId)
            }
        }

        /**
         * The id is matched against either contentfulId or trackId, so the same value fills both
         * placeholders; null is returned when no row matches.
         */
        fun forTrack(
            database: SQLiteDatabase,
            trackId: String
        ): TrackAndLyrics? {
            val cursor = database.rawQuery(
                """
                        SELECT * FROM Track t
                        LEFT OUTER JOIN Lyrics l on l.trackId = t.trackId
                        where t.contentfulId = ? or t.trackId = ?
                        """,
                arrayOf(trackId, trackId)
            )
            val entries = cursor.parseOpt(Parser())

            cursor.close()
            return entries
        }

        fun forTracks(trackIds: List<String>): List<TrackAndLyrics> {
            return getKoin().get<NYDatabase>().use {
                forTracks(this, trackIds)
            }
        }
        internal fun forTracks(
            database: SQLiteDatabase,
            trackIds: List<String>
        ): List<TrackAndLyrics> {
            // For three ids this builds "?,?,?" and "ORDER BY CASE t.trackId WHEN ? THEN 1 WHEN ?
            // THEN 2 WHEN ? THEN 3 END".
            val placeHolders = "?,".repeat(trackIds.size).removeSuffix(",")
            // Keeps the rows in the order of the given ids
            var order = if (trackIds.isEmpty()) "" else "ORDER BY " +
                    "CASE t.trackId " +
                    trackIds.mapIndexed { index, _ -> "WHEN ? THEN ${index + 1} " }.joinToString(
                        ""
                    ) +
                    "END"

            // The ids are passed twice: the first copy fills the IN placeholders and the second
            // fills the CASE placeholders, matching their order in the SQL. A repeated id still
            // yields one row, sorted at its first position because CASE takes the first matching
            // WHEN.
            val cursor = database.rawQuery(
                """
                        SELECT * FROM Track t
                        LEFT OUTER JOIN Lyrics l ON l.trackId = t.trackId
                        WHERE t.trackId IN ($placeHolders)
                        $order
                        """,
                (trackIds + trackIds).toTypedArray()
            )
            val entries = cursor.parseList(Parser())

            cursor.close()
            return entries
        }


        /**
         * Album references point at contentfulId, not trackId. The inner join drops tracks without
         * a reference row, and trackOrder sets the sequence.
         */
        fun forAlbum(database: SQLiteDatabase, albumId: String): List<TrackAndLyrics> {
            val cursor = database.rawQuery(
                """
                        SELECT * FROM Track t
                        LEFT OUTER JOIN Lyrics l on l.trackId = t.trackId
                         INNER JOIN (select trackId, trackOrder from AlbumTrackReference where albumId = ?) ref
                        ON t.contentfulId = ref.trackId
                        ORDER BY ref.trackOrder
                        """,
                arrayOf(albumId)
            )
            val entries = cursor.parseList(Parser())
            cursor.close()
            return entries
        }

        fun outtakeTracksforAlbum(database: SQLiteDatabase, albumId: String): List<TrackAndLyrics> {
            val cursor = database.rawQuery(
                """
                        SELECT * FROM Track t
                        LEFT OUTER JOIN Lyrics l on l.trackId = t.trackId
                         INNER JOIN (select trackId, trackOrder from AlbumOuttakeTrackReference where albumId = ?) ref
                        ON t.contentfulId = ref.trackId
                        ORDER BY ref.trackOrder
                        """,
                arrayOf(albumId)
            )
            val entries = cursor.parseList(Parser())
            // The outtake flag is set only on the returned objects after parsing; it does not come
            // from the query.
            entries.forEach { it.track.outtake = true }
            cursor.close()
            return entries
        }

        class Parser: RowParser<TrackAndLyrics> {
            override fun parseRow(columns: Array<Any?>): TrackAndLyrics {
                // A fresh Track parser for each row starts at column 0. Its finalRow after parsing
                // marks where the Lyrics columns begin.
                val trackParser = Track.rowParser()
                val track = trackParser.parseRow(columns)

                // Lyrics columns follow the track columns and are null when no lyrics were joined
                val lyrics = if (columns[trackParser.finalRow] != null) Lyrics.rowParser(startIndex = trackParser.finalRow).parseRow(columns) else null

                return TrackAndLyrics(track, lyrics)
            }

        }
    }
}
