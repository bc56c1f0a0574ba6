/*
 * Rebuilds a Book from one query row given as a column-name-to-value map, which is the form Anko's
 * MapRowParser supplies. Each value is cast to String, so a null or absent column throws.
 */
package com.evviren.nyarchives.data.book

import com.evviren.nyarchives.data.DateConverter
import org.jetbrains.anko.db.MapRowParser

class BookMapRowParser : MapRowParser<Book> {
    override fun parseRow(columns: Map<String, Any?>): Book {
        val contentfulId = columns[Book.Companion.Columns.ContentfulId.column] as String
        val bookID = columns[Book.Companion.Columns.BookId.column] as String
        val title = columns[Book.Companion.Columns.Title.column] as String
        val author = columns[Book.Companion.Columns.Author.column] as String
        // The stored text date must parse back, since a null result from toDate throws here.
        val releaseDate = DateConverter().toDate(columns[Book.Companion.Columns.ReleaseDate.column] as String)!!
        val displayDate = columns[Book.Companion.Columns.DisplayDate.column] as String
        val description = columns[Book.Companion.Columns.Description.column] as String
        val imageId = columns[Book.Companion.Columns.ImageId.column] as String
        val buyLink = columns[Book.Companion.Columns.BuyLink.column] as String

        return Book(
            contentfulId,
            bookID,
            title,
            author,
            releaseDate,
            displayDate,
            description,
            imageId,
            buyLink
        )
    }
}
