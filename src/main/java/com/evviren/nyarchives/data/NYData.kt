/*
 * Contract for records that write themselves into a given SQLiteDatabase and return a Long.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase

interface NYData {
    fun insert(database: SQLiteDatabase): Long
}
