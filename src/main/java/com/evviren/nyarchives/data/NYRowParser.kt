/*
 * An Anko RowParser that also exposes finalRow, the column index its parsing has reached.
 */
package com.evviren.nyarchives.data

import org.jetbrains.anko.db.RowParser

interface NYRowParser<T>: RowParser<T> {
    val finalRow: Int
}
