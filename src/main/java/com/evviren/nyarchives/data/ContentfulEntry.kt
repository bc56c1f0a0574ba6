/*
 * Keeps a one-column table of Contentful entry ids. createTable and drop manage the table,
 * createAndInsert takes each entry's id from its JSON through extractId and stores it, and count
 * reports how many ids are stored.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.extractId
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insertOrThrow

/**
 * Table of all Contentful entry ids
 */
data class ContentfulEntry(val contentfulId: String) : NYData {

    override fun insert(database: SQLiteDatabase): Long {
        // The table has no unique constraint on the column, so inserting the same id twice stores
        // two rows.
        return database.insertOrThrow(
            ContentfulEntry.TableName,
            Companion.Columns.ContentfulId.column to this.contentfulId
        )
    }

    companion object {

        const val TableName = "ContentfulEntry"

        enum class Columns(val column: String) {
            ContentfulId("contentfulId")
        }

        fun createAndInsert(database: SQLiteDatabase, json: JsonObject): ContentfulEntry {
            // The !! throws a NullPointerException when extractId finds no id, so nothing is
            // inserted.
            val contentfulId = json.extractId()!!
            val contentfulEntry = ContentfulEntry(contentfulId)
            contentfulEntry.insert(database)
            return contentfulEntry
        }

        fun count(database: SQLiteDatabase): Int {
            return try {
                // The count is taken by selecting every row and reading the cursor's count. The
                // cursor is closed before returning, and any failure, such as the table not
                // existing yet, yields 0.
                val result = database.query(
                    ContentfulEntry.TableName,
                    arrayOf("*"),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
                val output = result.count
                result.close()
                output
            } catch (e: Exception) {
                0
            }
        }

        fun drop(database: SQLiteDatabase) {
            // The true argument is ifExists, so dropping an absent table is not an error.
            database.dropTable(ContentfulEntry.TableName, true)
        }

        fun createTable(database: SQLiteDatabase) {
            // The true argument is ifNotExists, so calling this on a database that already has the
            // table does nothing.
            database.createTable(
                ContentfulEntry.TableName,
                true,
                Columns.ContentfulId.column to TEXT
            )
        }

    }

}
