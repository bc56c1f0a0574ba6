/*
 * SearchParser adapts the positional SearchElement parser to anko's RowParser, creating a new
 * parser for each row.
 */
package com.evviren.nyarchives.ui.search

import org.jetbrains.anko.db.RowParser

class SearchParser : RowParser<SearchElement> {
    override fun parseRow(columns: Array<Any?>): SearchElement {
        return SearchElement.rowParser().parseRow(columns)
    }

}
