/*
 * Gives a positional parser, by default starting at column 0 without reset, and an Anko parser
 * that reads columns by name.
 */
package com.evviren.nyarchives.data

import org.jetbrains.anko.db.MapRowParser

interface NYDataParser<T> {
    fun rowParser(startIndex: Int = 0, resetAfterParse: Boolean = false): NYRowParser<T>

    fun mapRowParser(): MapRowParser<T>
}
