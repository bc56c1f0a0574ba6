/*
 * Stores up to six left-side menu icons in one SQLite table, each holding a link, slot number,
 * icon id and size. The import methods clear the table and rebuild it from a JSON object's
 * "fields" entries. The parsers turn query rows back into objects, and the positional parser can
 * be chained with another through its end index.
 */
package com.evviren.nyarchives.data.frontPage

import android.database.sqlite.SQLiteDatabase

import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.NYData
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.helpers.extractId

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class LeftSideIcon(val link: String, val sortOrder: Long, val iconId: String, val iconSize: String) : NYData {
    override fun insert(database: SQLiteDatabase): Long {
        // insertOrThrow raises an exception instead of returning -1 when the row can't be written,
        // and returns the new row id on success.
        return database.insertOrThrow(TableName,
                Columns.link.column to this.link,
                Columns.sortOrder.column to this.sortOrder,
                Columns.iconId.column to this.iconId,
                Columns.iconSize.column to this.iconSize)
    }

    companion object {
        /**
         * Reads four consecutive columns starting at startIndex, in the order link, sortOrder,
         * iconId, iconSize. For startIndex 0, finalRow is 4 after one row, which is where the
         * columns of a joined table begin. The index is never reset, so each parser instance
         * serves a single row.
         */
        fun rowParser(startIndex: Int = 0): NYRowParser<LeftSideIcon> = object : NYRowParser<LeftSideIcon> {
            val startindex = startIndex
            private var finalIndex: Int = startIndex
            override val finalRow: Int get() = this.finalIndex

            override fun parseRow(columns: Array<Any?>): LeftSideIcon {
                val link = columns[finalIndex++] as String
                val sortOrder = columns[finalIndex++] as Long
                val iconId = columns[finalIndex++] as String
                val iconSize = columns[finalIndex++] as String

                return LeftSideIcon(link, sortOrder, iconId, iconSize)
            }
        }

        fun mapRowParser(): MapRowParser<LeftSideIcon> = object : MapRowParser<LeftSideIcon> {
            // Looks values up by column name, so the order of columns in the query doesn't matter.
            override fun parseRow(columns: Map<String, Any?>): LeftSideIcon {
                val link = columns[Columns.link.column] as String
                val sortOrder = columns[Columns.sortOrder.column] as Long
                val iconId = columns[Columns.iconId.column] as String
                val iconSize = columns[Columns.iconSize.column] as String
                return LeftSideIcon(link, sortOrder, iconId, iconSize)
            }
        }

        fun createAndInsert(database: SQLiteDatabase, json: JsonObject) {
            // Each import replaces the whole table, so old icons never mix with new ones.
            database.delete(TableName)
            val menuJson = json.obj("fields")
            //6 items is max count
            for (i in 1..6) {
                // A missing link skips its slot, so sortOrder can have gaps: links 1, 2 and 4 give
                // sort orders 1, 2 and 4.
                if (menuJson?.obj("link$i") == null) continue
                val icon = menuJson?.obj("icon$i")?.obj("en-US")
                // A present icon must yield an id, because a null from extractId throws a
                // NullPointerException at the !!. A missing icon stores an empty id.
                val iconId = if (icon != null) extractId(icon)!! else ""
                val link = if (menuJson?.obj("link$i") != null) {
                    json.obj("fields")?.obj("link$i")?.string("en-US")!!
                } else {
                    ""
                }
                // Size falls back to "default" when the slot has no iconSize entry.
                val iconSize = if (menuJson?.obj("iconSize$i") != null) {
                    json.obj("fields")?.obj("iconSize$i")?.string("en-US")!!
                } else {
                    "default"
                }
                val leftMenuIcon = LeftSideIcon(link, i.toLong(), iconId, iconSize)
                database.run { leftMenuIcon.insert(this) }
            }
        }

        fun insertToBD(database: SQLiteDatabase, json: JsonObject) {
            // Same steps as createAndInsert: clear the table, then import slots 1 through 6.
            database.delete(TableName)
            val menuJson = json.obj("fields")
            //6 items is max count
            for (i in 1..6) {
                if (menuJson?.obj("link$i") == null) continue
                val icon = menuJson?.obj("icon$i")?.obj("en-US")
                val iconId = if (icon != null) extractId(icon)!! else ""

                val link = if (menuJson?.obj("link$i") != null) {
                    json.obj("fields")?.obj("link$i")?.string("en-US")!!
                } else {
                    ""
                }
                val iconSize = if (menuJson?.obj("iconSize$i") != null) {
                    json.obj("fields")?.obj("iconSize$i")?.string("en-US")!!
                } else {
                    "default"
                }
                val leftMenuIcon = LeftSideIcon(link, i.toLong(), iconId, iconSize)
                database.run { leftMenuIcon.insert(this) }
            }
        }

        const val TableName = "LeftSideIcon"

        enum class Columns(val column: String) {
            link("link"),
            /**
             * The stored column name is "iconID", the spelling used by the join in LeftSideItem.
             */
            iconId("iconID"),
            sortOrder("sortOrder"),
            iconSize("iconSize")
        }
    }
}
