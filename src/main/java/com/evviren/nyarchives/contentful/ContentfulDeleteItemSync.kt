/*
 * Fetches one page of entries of the tracked content types, asking only for each entry's id and
 * content type, and writes them into the local entries table. The first page (skip 0) drops and
 * recreates the table before inserting, so later pages add to a fresh table. The drop, recreate
 * and inserts share one transaction. The returned skip and total tell the caller where this page
 * sits.
 */
package com.evviren.nyarchives.contentful

import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulEntry
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.transaction
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class ContentfulDeleteItemSync(val skipAmount: Int) : ContentfulAction, KoinComponent {
    override val action = "contentful/spaces/YOUR_SPACE_ID/entries"

    override fun parameters(): List<Pair<String, Any>> {
        val select = "select" to "sys.id,sys.contentType"
        val skip = "skip" to skipAmount.toString()
        val limit = "limit" to "1000"
        // mapNotNull leaves out tracked types whose value is null, and the rest are joined by
        // commas for the "in" filter.
        val contentTypes = "sys.contentType.sys.id[in]" to EntryType.trackedItems.mapNotNull { it.value }
            .joinToString(",")

        return listOf(select, skip, limit, contentTypes)
    }

    override fun process(json: JsonObject): Any {
        // The !! throws if the response lacks skip or total.
        val skip = json.int("skip")!!
        val total = json.int("total")!!
        // A missing items array counts as an empty page.
        val items: List<JsonObject> = json.array("items") ?: listOf()

        val db: NYDatabase = get()

        db.use {
            transaction {
                // First page: rebuild the entries table
                if (skip == 0) {
                    ContentfulEntry.drop(this)
                    ContentfulEntry.createTable(this)
                }

                items.forEach {
                    ContentfulEntry.createAndInsert(this, it)
                }
            }
        }

        return PagedResult(skip, total)
    }

}
