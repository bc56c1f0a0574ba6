package com.evviren.nyarchives.data

import com.beust.klaxon.JsonObject

// Lenient reads of a Contentful field: null when absent; Klaxon parses small numbers as Int.

fun JsonObject.boolean_(key: String): Boolean? = when (val value = this[key]) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.toBoolean()
    else -> null
}

fun JsonObject.long_(key: String): Long? = when (val value = this[key]) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull()
    else -> null
}

fun JsonObject.int_(key: String): Int? = long_(key)?.toInt()
