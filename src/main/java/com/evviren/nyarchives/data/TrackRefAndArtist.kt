/*
 * Looks up an artist for each of the given tracks with a single query that joins Artist to the
 * tracks' TrackArtistReference rows. Each row is parsed into an artist and its reference, and the
 * rows are then reduced to a map from track id to artist.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseList

data class TrackRefAndArtist(var trackArtistRef: TrackArtistReference, var artist: Artist) {

    companion object {
        fun artistMapForTracks(database: SQLiteDatabase, tracks: List<Track>): Map<String, Artist> {
            val statement = """
            SELECT * FROM Artist a
            INNER JOIN (select artistId, trackId from TrackArtistReference where trackId in (${"?,".repeat(tracks.size).removeSuffix(",")})) ref
            ON a.contentfulId = ref.artistId
            """.trimIndent()

            // These ids bind to the placeholders, one per track, in the same order.
            val id = tracks.map { it.contentfulId }.toTypedArray()

            val cursor = database.rawQuery(statement, id)
            val result = cursor.parseList(Parser())

            val artistMap = mutableMapOf<String, Artist>()
            cursor.close()

            // A track with several artists keeps only the artist from its last row. Tracks with no
            // artist reference are left out of the map.
            result.forEach {
                artistMap[it.trackArtistRef.trackId] = it.artist
            }
            return artistMap
        }

        class Parser : RowParser<TrackRefAndArtist> {
            override fun parseRow(columns: Array<Any?>): TrackRefAndArtist {
                // The reference columns follow directly after the artist columns
                val artistRowParser = Artist.rowParser()
                val artist = artistRowParser.parseRow(columns)

                val trackArtistRefParser = TrackArtistReference.rowParser(artistRowParser.finalRow)
                val trackArtistRef = trackArtistRefParser.parseRow(columns)

                return TrackRefAndArtist(trackArtistRef, artist)
            }
        }
    }

}
