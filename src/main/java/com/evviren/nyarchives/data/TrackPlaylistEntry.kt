/*
 * Builds playlist entries by joining each track with its album, the album's cover asset and an
 * optional album artist reference in one SQLite query. itemsForTracks splits tracks by their
 * outtake flag, getPlaylistEntries runs one query per group, and Parser cuts each joined row into
 * its four parts by column offset.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseList

data class TrackPlaylistEntry(
    val album: Album,
    val asset: Asset,
    val track: Track,
    val albumArtistReference: AlbumArtistReference?
) {

    companion object {

        /**
         * Standard tracks read from tableName, which is the outtake table when isOutTake is true.
         * Outtakes always read the outtake table. Standard entries come before outtakes, and an
         * empty group runs no query.
         */
        fun itemsForTracks(database: SQLiteDatabase, tracks: List<Track>, isOutTake: Boolean = false): List<TrackPlaylistEntry> {
            val tableName = if (isOutTake) "AlbumOuttakeTrackReference" else "AlbumTrackReference"
            val standardTracks = tracks.filterNot { it.outtake }
            val outTakes = tracks.filter { it.outtake }
            var items = emptyList<TrackPlaylistEntry>()
            if (standardTracks.isNotEmpty()) {
                items = getPlaylistEntries(database, standardTracks, tableName)
            }
            if (outTakes.isNotEmpty()) {
                items += getPlaylistEntries(database, outTakes, "AlbumOuttakeTrackReference")
            }

            return items
        }

        fun getPlaylistEntries(database: SQLiteDatabase, tracks: List<Track>, table: String): List<TrackPlaylistEntry> {
            // One placeholder per track: three tracks give "?,?,?," and removing the suffix leaves
            // "?,?,?". GROUP BY trackId keeps one reference row per track, so a track on several
            // albums is joined to only one of them.
            val statement = """
                SELECT * FROM Album a, Asset asset, Track t
                INNER JOIN (select * from $table where trackId in (${"?,".repeat(tracks.size).removeSuffix(",")}) GROUP BY trackId) ref
                on a.contentfulId = ref.albumId and asset.assetId = a.coverImageId and t.contentfulId = ref.trackId
                LEFT JOIN AlbumArtistReference aref on aref.albumId = a.contentfulId 
                """.trimIndent()

            // These ids must match the placeholders in count and order.
            val id = tracks.map { it.contentfulId }.toTypedArray()

            val result = database.rawQuery(statement, id)
            val items = result.parseList(Parser())
            result.close()
            return items
        }

        class Parser : RowParser<TrackPlaylistEntry> {
            override fun parseRow(columns: Array<Any?>): TrackPlaylistEntry {
                // Each parser starts at the column following the previous table's columns
                val albumRowParser = Album.rowParser(0)
                val album = albumRowParser.parseRow(columns)

                val assetRowParser = Asset.rowParser(albumRowParser.finalRow)
                val asset = assetRowParser.parseRow(columns)

                val trackRowParser = Track.rowParser(assetRowParser.finalRow)
                val track = trackRowParser.parseRow(columns)

                // The ref subquery's three columns (albumId, trackId, trackOrder) come before the
                // artist reference, whose columns the LEFT JOIN leaves null when there is none
                val albumArtistRefParser = AlbumArtistReference.rowParser(trackRowParser.finalRow + 3)
                // A null here means the LEFT JOIN found no artist reference, so the entry gets
                // null rather than a reference parsed from empty columns.
                val albumArtistRef = if (columns[albumArtistRefParser.finalRow] != null) {
                    albumArtistRefParser.parseRow(columns)
                } else {
                    null
                }

                return TrackPlaylistEntry(album, asset, track, albumArtistRef)
            }

        }

    }

}
