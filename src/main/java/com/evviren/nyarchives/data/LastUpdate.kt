/*
 * Keeps the time and sync token of the last sync in a table that createAndInsert clears before
 * each write, so that path leaves a single row. read returns that row, or null, through a
 * positional parser, while fromRow reads a name-keyed map.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select
import java.util.Date

class LastUpdate(val lastUpdate: Date, val syncToken: String) : NYData {

    companion object {
        /**
         * Parameters bind by position: the first selected column is taken as the token and the
         * second as the date string. An unparseable date throws through !!.
         */
        private val parser = rowParser { syncToken: String, date: String ->
            LastUpdate(DateConverter().toDate(date)!!, syncToken)
        }

        const val TableName = "LastUpdate"

        fun fromRow(row: Map<String, Any?>): LastUpdate {
            return LastUpdate(
                DateConverter().toDate(row[Columns.LastUpdate.column] as String)!!,
                row[Columns.SyncToken.column] as String
            )
        }

        fun createAndInsert(database: SQLiteDatabase, lastUpdate: Date, syncToken: String) {
            val update = LastUpdate(lastUpdate, syncToken)
            database.delete(TableName)
            update.insert(database)
        }

        fun read(database: SQLiteDatabase): LastUpdate? {
            // An empty table (before the first sync) gives null, which starts an initial sync.
            return database.select(TableName).parseOpt(parser)
        }

        enum class Columns(val column: String){
            LastUpdate("lastUpdate"),
            SyncToken("syncToken")
        }
    }

    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(TableName,
                Columns.LastUpdate.column to DateConverter().toString(lastUpdate)!!,
                Columns.SyncToken.column to syncToken
        )
    }
}
