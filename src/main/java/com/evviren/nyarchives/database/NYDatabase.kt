/*
 * An Anko-managed SQLiteOpenHelper over NyArchives.sqlite, shared by the whole process through a
 * synchronized lazy singleton. Its create and upgrade hooks are empty, so it defines no schema
 * itself.
 */
package com.evviren.nyarchives.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

class NYDatabase (context: Context): ManagedSQLiteOpenHelper(context, "NyArchives.sqlite") {
    companion object {
        private var database: NYDatabase? = null

        /**
         * The first caller's context is the one retained.
         */
        @Synchronized
        fun Instance(context: Context): NYDatabase {
            if (database == null)
                database = NYDatabase(context)
            return database!!
        }
    }
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
