/*
 * Shared data-layer helpers: reading an entry's sys.id from parsed JSON, turning protocol-relative
 * image links into https ones, converting between Boolean and numeric column values, and checking
 * whether a table holds a row with a given contentfulId, for both the requery and platform
 * SQLiteDatabase classes.
 */
package com.evviren.nyarchives.data.helpers

import android.database.sqlite.SQLiteDatabase

import com.beust.klaxon.JsonObject

fun extractId(json: JsonObject?): String? {
    return json?.obj("sys")?.string("id")
}

@JvmName("extractIdOf")
fun JsonObject.extractId(): String? = extractId(this)

/**
 * The lookbehind skips a "//" that follows a colon, so links that already have a scheme are not
 * matched; group 1 keeps the host suffix.
 */
private val protocolRelativeImages = Regex("(?<!:)//images\\.(ctfassets\\.net|contentful\\.com)/")

fun patchUpImageURLs(text: String): String {
    return text.replace(protocolRelativeImages, "https://images.$1/")
}

@JvmName("patchUpImageURLsOf")
fun String.patchUpImageURLs(): String = patchUpImageURLs(this)

fun patchUpImageURLsOptional(text: String?): String? {
    if (text != null) {
        return patchUpImageURLs(text)
    }
    return null
}

fun Boolean.toInt(): Int {
    return if (this) 1 else 0
}

fun Boolean.toLong(): Int {
    return if (this) 1 else 0
}

/**
 * Only values above zero count as true: 2 gives true, while 0, -1 and 0.5 (truncated to 0) give
 * false.
 */
fun Number.toBoolean(): Boolean {
    return this.toInt() > 0
}

fun toBoolean(value: Long): Boolean = value.toBoolean()

fun existInFTS4(database: io.requery.android.database.sqlite.SQLiteDatabase, tableName: String, contentfulId: String): Boolean {
    val query = """
        SELECT * FROM $tableName WHERE contentfulId = ?
    """.trimIndent()
    val cursor = database.rawQuery(query, arrayOf(contentfulId))
    // The cursor is closed in both branches before the result is returned.
    return if (cursor.count > 0) {
        cursor.close()
        true
    } else {
        cursor.close()
        false
    }
}

@JvmName("existInFTS4Of")
fun io.requery.android.database.sqlite.SQLiteDatabase.existInFTS4(tableName: String, contentfulId: String): Boolean =
    existInFTS4(this, tableName, contentfulId)

fun existInFTS4(database: SQLiteDatabase, tableName: String, contentfulId: String): Boolean {
    val query = """
        SELECT * FROM $tableName WHERE contentfulId = ?
    """.trimIndent()
    val cursor = database.rawQuery(query, arrayOf(contentfulId))
    return if (cursor.count > 0) {
        cursor.close()
        true
    } else {
        cursor.close()
        false
    }
}
