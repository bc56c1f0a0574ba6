/*
 * Loads a book together with its image asset from one joined query and splits each row between the
 * Book and Asset parsers.
 */
package com.evviren.nyarchives.data.book

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseOpt
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class BookEntry (
    val book: Book,
    val asset: Asset
) {

    companion object: KoinComponent {

        fun item(id: String): BookEntry? {
            return get<NYDatabase>().use {
                // Book is listed first, so SELECT * puts all of Book's columns before Asset's, and
                // Parser relies on that order.
                val cursor = this.rawQuery(
                    "SELECT * FROM Book, Asset asset\n" +
                            "WHERE contentfulId = ?\n" +
                            "AND book.imageId = asset.assetId",
                    arrayOf(id)
                )
                // parseOpt gives null when no book has this id.
                val entry = cursor.parseOpt(Parser())
                cursor.close()
                entry
            }
        }

        class Parser: RowParser<BookEntry> {
            override fun parseRow(columns: Array<Any?>): BookEntry {
                val rowParser = Book.rowParser()
                val book = rowParser.parseRow(columns)
                // The Book parser's finalRow is the first column after the book's own, so the
                // Asset is read from there.
                return BookEntry(
                    book,
                    Asset.rowParser(
                        rowParser.finalRow
                    ).parseRow(columns)
                )
            }
        }
    }
}
