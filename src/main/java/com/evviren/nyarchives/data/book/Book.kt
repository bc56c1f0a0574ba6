/*
 * Book holds one book entry, taken from a Contentful JSON entry with "sys" and "fields" objects.
 * The companion parses the JSON in fromJSON. On a platform database it writes the row to the
 * "Book" table and then a timeline entry; on a requery database it writes only a search row in
 * "VirtualBook", built by getFTS5. delete removes the timeline entry before the book row, and
 * nameForObjectWithID reads a title back through a Koin-provided NYDatabase. The companion also
 * hands out the two row parsers that rebuild a Book from query results.
 */
package com.evviren.nyarchives.data.book

import android.content.ContentValues
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.TimelineObject
import com.evviren.nyarchives.data.helpers.existInFTS4
import com.evviren.nyarchives.database.NYDatabase
import io.requery.android.database.sqlite.SQLiteDatabase
import java.util.Date
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Book(
    override var contentfulId: String,
    var bookID: String,
    var title: String,
    var author: String,
    var releaseDate: Date,
    var displayDate: String,
    var description: String,
    var imageId: String,
    var buyLink: String
) : ContentfulItem {
    /**
     * The companion acts as the factory that NYADataFactory requires; being a KoinComponent lets
     * nameForObjectWithID obtain NYDatabase through get().
     */
    companion object : NYADataFactory<Book>, KoinComponent {
        /**
         * These column names are shared by insert, getFTS5, delete, the select and both parsers;
         * BookRowParser reads positional columns in this same order.
         */
        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            BookId("bookId"),
            Title("title"),
            Author("author"),
            ReleaseDate("releaseDate"),
            DisplayDate("displayDate"),
            Description("description"),
            ImageId("imageId"),
            BuyLink("buyLink")
        }

        /**
         * Book rows, deletes and title lookups use this table, while the search rows are written
         * to "VirtualBook".
         */
        const val TableName = "Book"

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Book> = BookRowParser(startIndex, resetAfterParse)
        override fun mapRowParser(): MapRowParser<Book> = BookMapRowParser()

        /**
         * Every value is required, because each !! throws NullPointerException when a key or its
         * "en-US" value is absent, so one missing field aborts the whole entry; a fields object
         * with "title" but no "author" fails at the author line.
         */
        override fun fromJSON(json: JsonObject): Book {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!
            val dateConverter = DateConverter()

            val contentfulId = sys.string("id")!!
            val bookID = fields.obj("id")?.string("en-US")!!
            val title = fields.obj("title")?.string("en-US")!!
            val author = fields.obj("author")?.string("en-US")!!
            // The release date must also parse, since a null result from DateConverter.toDate
            // throws here.
            val releaseDate = dateConverter.toDate(fields.obj("releaseDate")?.string("en-US"))!!
            val displayDate = fields.obj("displayDate")?.string("en-US")!!
            val description = fields.obj("description")?.string("en-US")!!
            // JSON keys do not always match property names: "image" fills imageId and "id" fills
            // bookID.
            val imageId = fields.obj("image")?.string("en-US")!!
            val buyLink = fields.obj("buyLink")?.string("en-US")!!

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

        /**
         * Removes the timeline entry first and then the Book row, both keyed by contentfulId; the
         * delete matches nothing when no such row exists.
         */
        fun delete(database: android.database.sqlite.SQLiteDatabase, contentfulId: String) {
            TimelineObject.deleteItem(database, contentfulId)
            database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}",
                    "itemId" to contentfulId)
        }

        /**
         * The timeline entry is written only after insertOrThrow has stored the Book row. Any
         * exception is logged and rethrown, so callers still see the failure.
         */
        override fun createAndInsert(database: android.database.sqlite.SQLiteDatabase, json: JsonObject): Book {
            try {
                val element = fromJSON(json)
                element.insert(database)
                Log.d("[ContentfulSync]", "Inserted Book")
                TimelineObject.insertBook(database, element)
                return element
            } catch (e: Exception) {
                Log.d("Parsing", "Book failed to insert" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        /**
         * This overload is chosen by the requery database type and only updates the search table;
         * it touches neither the Book table nor the timeline.
         */
        fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Book {
            try {
                val element = Book.fromJSON(json)
                element.insertFTS4(database)
                return element
            } catch (e: Exception) {
                Log.d("Parsing", "Book failed to insert" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        /**
         * Any exception, including a missing row, yields null instead of a title.
         */
        fun nameForObjectWithID(contentfulId: String): String? {
            val database: NYDatabase = get()
            return try {
                database.use {
                    select(TableName, Columns.Title.column)
                        .whereArgs(
                            "${Columns.ContentfulId.toString()} = {contentfulId}",
                            "contentfulId" to contentfulId)
                        .exec {
                            // With no match, moveToFirst returns false and getString on the empty
                            // cursor throws; the catch below turns that into null.
                            moveToFirst()
                            getString(0)
                        }
                }
            } catch (e: Exception) {
                null
            }

        }
    }

    override val tableName = TableName

    /**
     * Returns the rowid from insertOrThrow, which throws instead of returning -1. The release date
     * is stored as text from DateConverter so the parsers can turn it back with toDate.
     */
    override fun insert(database: android.database.sqlite.SQLiteDatabase): Long {
       return database.insertOrThrow(TableName,
            Columns.ContentfulId.column to this.contentfulId,
            Columns.BookId.column to this.bookID,
            Columns.Title.column to this.title,
            Columns.Author.column to this.author,
            Columns.ReleaseDate.column to DateConverter().toString(this.releaseDate),
            Columns.DisplayDate.column to this.displayDate,
            Columns.Description.column to this.description,
            Columns.ImageId.column to this.imageId,
            Columns.BuyLink.column to this.buyLink)
    }

    /**
     * Only the five text columns that are searched go into the index row; dates, image and link
     * are left out.
     */
    fun getFTS5(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(Columns.ContentfulId.column, this.contentfulId)
        contentValues.put(Columns.BookId.column, this.bookID)
        contentValues.put(Columns.Title.column, this.title)
        contentValues.put(Columns.Author.column, this.author)
        contentValues.put(Columns.Description.column, this.description)
        return contentValues
    }

    // Updates the search index row if it already exists, otherwise inserts it
    fun insertFTS4(database: SQLiteDatabase) {
        if (database.existInFTS4(TableName, this.contentfulId)){
            // The row to update is matched through a bound ? argument instead of being inlined
            // into the SQL.
            database.update("VirtualBook", this.getFTS5(), "${Columns.ContentfulId.column} = ?", arrayOf(this.contentfulId))
        } else {
            // CONFLICT_REPLACE makes a conflicting insert replace the existing row instead of
            // failing.
            database.insertWithOnConflict("VirtualBook", null, this.getFTS5(), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
