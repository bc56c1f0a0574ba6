/*
 * Adds building from JSON to NYDataParser. createAndInsert may throw when parsing or insertion
 * fails.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import com.beust.klaxon.JsonObject

interface NYADataFactory<T>: NYDataParser<T> {
    @Throws(Exception::class)
    fun createAndInsert(database: SQLiteDatabase, json: JsonObject): T
    fun fromJSON(json: JsonObject): T
}
