/*
 * Builds a Page from a row keyed by column name, casting each of the three columns to String, so a
 * missing or null column fails the cast.
 */
package com.evviren.nyarchives.data

import org.jetbrains.anko.db.MapRowParser

class PageMapRowParser : MapRowParser<Page> {
    override fun parseRow(columns: Map<String, Any?>): Page {
        val contentfulId = columns[Page.Companion.Columns.ContentfulId.column] as String
        val pageId = columns[Page.Companion.Columns.PageId.column] as String
        val content = columns[Page.Companion.Columns.Content.column] as String

        return Page(contentfulId, pageId, content)
    }
}
