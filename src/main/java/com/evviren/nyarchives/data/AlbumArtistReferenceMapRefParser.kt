/*
 * Builds an AlbumArtistReference from a row keyed by column name; the cast throws if albumId or
 * artistId is missing or not a String.
 */
package com.evviren.nyarchives.data

import org.jetbrains.anko.db.MapRowParser

class AlbumArtistReferenceMapRefParser : MapRowParser<AlbumArtistReference> {
    override fun parseRow(columns: Map<String, Any?>): AlbumArtistReference {
        val albumId: String = columns[AlbumArtistReference.Companion.Columns.AlbumId.column] as String
        val artistId: String = columns[AlbumArtistReference.Companion.Columns.ArtistId.column] as String

        return AlbumArtistReference(albumId, artistId)
    }
}
