/*
 * Fetches one film together with its artwork asset by joining the Film and Asset tables, then
 * splits the joined row in two: the Film parser reads its columns first and reports where it
 * stopped, and the Asset parser starts at that index.
 */
package com.evviren.nyarchives.data.film

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.database.NYDatabase

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseOpt
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class FilmEntry(val film: Film, val asset: Asset) {
    companion object : KoinComponent {
        class Parser : RowParser<FilmEntry> {
            override fun parseRow(columns: Array<Any?>): FilmEntry {
                // A new Film parser is made for each row because its column index moves forward as
                // it reads.
                val filmParser = Film.rowParser()
                val film = filmParser.parseRow(columns)
                val asset = Asset.rowParser(filmParser.finalRow).parseRow(columns)
                return FilmEntry(film, asset)
            }
        }

        fun item(id: String): FilmEntry? {
            val db: NYDatabase = get()
            val query = """SELECT * from Film film, ASSET asset WHERE
    film.contentfulId = ? AND
    film.movieArtworkId = asset.assetId"""
            return db.use {
                val movie = this.rawQuery(query, arrayOf(id))
                movie.parseOpt(FilmEntry.Companion.Parser()).apply {
                    movie.close()
                }
            }
        }
    }
}
