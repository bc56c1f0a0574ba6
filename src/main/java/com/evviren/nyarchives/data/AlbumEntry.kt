/*
 * Reads albums joined with their cover-image asset from the Koin-provided NYDatabase and turns
 * each joined row into an AlbumEntry. Each query method runs raw SQL inside database.use, closes
 * its cursor and hands the rows to the nested Parser. Parser splits one flat column array into an
 * Album followed by an Asset. The join is implicit through album.coverImageId = asset.assetId, so
 * an album with no matching asset row is never returned.
 */
package com.evviren.nyarchives.data

import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class AlbumEntry(val album: Album, val asset: Asset) {


    companion object: KoinComponent {

        fun fetch():  List<AlbumEntry> {
            val database = get<NYDatabase>()
            var found: List<AlbumEntry> = emptyList()
            // Drops albums that lack musicians, a cover or a release date, and albums flagged
            // hideFromCabinet, then puts the newest release first. SELECT * lists the Album
            // columns before the Asset columns because of the FROM order, and Parser relies on
            // that order.
            val query = """
                        SELECT * FROM Album album, Asset asset
                        WHERE album.musicians NOT NULL AND
                        album.coverImageId NOT NULL AND
                        album.releaseDate NOT NULL AND
                        album.hideFromCabinet = 0 AND
                        album.coverImageId = asset.assetId
                        ORDER BY album.releaseDate DESC
                        """
            database.use {
                val cursor = rawQuery(query, null)
                found = cursor.parseList(Parser())
                cursor.close()
            }
            return found
        }

        /**
         * Looks up one fixed albumId with no null or hide filters. The result is a list, which is
         * empty when that album or its cover asset is absent.
         */
        fun getColoradoAlbum():  List<AlbumEntry> {
            val database = get<NYDatabase>()
            var found: List<AlbumEntry> = emptyList()
            val query = """
                        SELECT * FROM Album album, Asset asset
                        WHERE album.albumId = "A_107" AND
                        album.coverImageId = asset.assetId
                        """
            database.use {
                val cursor = rawQuery(query, null)
                found = cursor.parseList(Parser())
                cursor.close()
            }
            return found
        }

        fun fetchHiddenFromTimelineItems():  List<AlbumEntry> {
            val database = get<NYDatabase>()
            var found: List<AlbumEntry> = emptyList()
            // Uses the same filters as fetch, except that it keeps only albums with
            // hideFromTimeline = 1 and ignores hideFromCabinet.
            val query = """
                            SELECT * FROM Album album, Asset asset
                            WHERE album.musicians NOT NULL AND
                            album.coverImageId NOT NULL AND
                            album.releaseDate NOT NULL AND
                            album.hideFromTimeline = 1 AND
                            album.coverImageId = asset.assetId
                            ORDER BY album.releaseDate DESC
                            """
            database.use {
                val cursor = rawQuery(query, null)
                found = cursor.parseList(Parser())
                cursor.close()
            }
            return found
        }

        fun item(id: String): AlbumEntry? {
            val database = get<NYDatabase>()
            var entry: AlbumEntry? = null
            // The id is bound to the ? placeholder rather than spliced into the SQL text.
            val query = """SELECT * FROM Album album, Asset asset
WHERE contentfulId
= ? AND
album.musicians NOT NULL AND
album.coverImageId NOT NULL AND
album.releaseDate NOT NULL AND
album.coverImageId = asset.assetId
ORDER BY album.releaseDate DESC"""
            database.use {
                val cursor = rawQuery(query, arrayOf(id))
                // parseOpt gives null when no row matches, and Anko's parseOpt throws if the
                // cursor holds more than one row.
                entry = cursor.parseOpt(Parser())
                cursor.close()
            }
            return entry
        }

        class Parser: RowParser<AlbumEntry> {

            // Album columns come first in the row, the Asset columns follow from the album parser's last row
            override fun parseRow(columns: Array<Any?>): AlbumEntry {

                val p = Album.rowParser()
                val album = p.parseRow(columns)
                // p.finalRow is read only after p has parsed the album, so the same parser
                // instance must be used for both steps.
                val asset = Asset.rowParser(p.finalRow).parseRow(columns)
                return AlbumEntry(album, asset)
            }

        }
    }


}
