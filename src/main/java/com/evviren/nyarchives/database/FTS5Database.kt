/*
 * A requery SQLiteOpenHelper for NyArchives.sqlite at schema version 1, shared by the whole
 * process through a synchronized lazy singleton. Its create and upgrade hooks are empty, so it
 * adds no tables of its own.
 */
package com.evviren.nyarchives.database

import android.content.Context
import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper

class FTS5Database(
    context: Context?): SQLiteOpenHelper(context, DATABASE_NAME
    , null
    , DATABASE_VERSION) {
    /**
     * A null context makes this path begin with the text null.
     */
    val databasePath = "${context?.applicationInfo?.dataDir}/databases/$DATABASE_NAME"
    companion object {
        private const val DATABASE_NAME = "NyArchives.sqlite"
        private const val DATABASE_VERSION = 1
        private var database: FTS5Database? = null

        /**
         * Only the first caller's context is kept; contexts passed later are ignored.
         */
        @Synchronized
        fun Instance(context: Context): FTS5Database {
            if (database == null)
                database = FTS5Database(context)
            return database!!
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
