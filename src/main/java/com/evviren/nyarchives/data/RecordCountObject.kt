/*
 * Wraps a single Long count value under the field returnCount.
 */
package com.evviren.nyarchives.data

data class RecordCountObject(
    val returnCount: Long
)
