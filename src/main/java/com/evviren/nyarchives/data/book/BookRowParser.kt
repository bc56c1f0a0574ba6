/*
 * Rebuilds a Book from a positional row array, starting at startIndex and reading nine consecutive
 * columns, so several objects in one joined row can be parsed in turn. finalRow reports the index
 * just past the last column read. With startIndex 3, columns 3 to 11 are read and finalRow becomes
 * 12.
 */
package com.evviren.nyarchives.data.book

import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.NYRowParser

/**
 * When resetAfterParse is false, each parse continues from where the previous one stopped.
 */
class BookRowParser(val startIndex: Int, val resetAfterParse: Boolean): NYRowParser<Book> {
    override val finalRow: Int
        get() = finalIndex

    /**
     * Advanced by every column read; finalRow exposes its current value.
     */
    private var finalIndex = startIndex

    override fun parseRow(columns: Array<Any?>): Book {
        val contentfulId = columns[finalIndex++] as String
        val bookID = columns[finalIndex++] as String
        val title =  columns[finalIndex++] as String
        val author = columns[finalIndex++] as String
        // The fifth column must hold date text that DateConverter can parse; a null result throws.
        val releaseDate = DateConverter().toDate(columns[finalIndex++] as String)!!
        val displayDate = columns[finalIndex++] as String
        val description = columns[finalIndex++] as String
        val imageId = columns[finalIndex++] as String
        val buyLink = columns[finalIndex++] as String

        val book = Book(contentfulId, bookID, title, author, releaseDate, displayDate, description, imageId, buyLink)

        // Rewind so the next row is read from the same start column
        if (resetAfterParse) {
            finalIndex = startIndex
        }

        return book
    }
}
