/*
 * Models a Contentful page, with its page id and content, and stores it in the Page table. The
 * companion builds pages from Contentful JSON and inserts them. It reads a page back by pageId,
 * either through a Koin-supplied NYDatabase or through a given SQLiteDatabase. Name-keyed rows go
 * through PageMapRowParser and positional rows through PageRowParser.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Page(
    override var contentfulId: String,
    var pageId: String,
    var content: String
) : ContentfulItem {

    override val tableName: String = TableName

    companion object : NYADataFactory<Page>, KoinComponent {

        const val TableName = "Page"

        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            PageId("pageId"),
            Content("content")
        }

        override fun mapRowParser(): MapRowParser<Page> {
            return PageMapRowParser()
        }

        /**
         * Opens the database with use and hands it to the SQLiteDatabase overload below, returning
         * that overload's result.
         */
        fun withId(id: String): Page {
            val db: NYDatabase = get()
            return db.use {
                withId(this, id)
            }
        }

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Page> {
            // The start index and reset flag are passed twice: once as the values the parser works
            // from, and once as its public properties.
            return PageRowParser(resetAfterParse, startIndex, startIndex, resetAfterParse)
        }

        /**
         * Fields are read from their en-US entry. A missing fields or sys object throws at !!, and
         * a missing value fails its String cast.
         */
        override fun fromJSON(json: JsonObject): Page {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!

            val contentfulId = sys.string("id") as String
            val pageId = fields.obj("pageId")?.string("en-US") as String
            val content = fields.obj("pageContent")?.string("en-US") as String

            return Page(contentfulId, pageId, content)
        }

        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Page {
            val page = fromJSON(json)
            page.insert(database)
            return page
        }

        fun withId(database: SQLiteDatabase, id: String): Page {
            // parseSingle throws unless exactly one row has this pageId.
            return database.select(TableName)
                .whereArgs("pageId = {id}", "id" to id)
                .parseSingle(mapRowParser())
        }
    }

    /**
     * Returns the new row id, and throws instead of returning -1 when the insert fails.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(
            TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.PageId.column to pageId,
            Columns.Content.column to content
        )
    }
}
