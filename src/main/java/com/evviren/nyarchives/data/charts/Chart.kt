/*
 * Models a chart record that is built from a JSON entry, stored as one row in the "Chart" SQLite
 * table, and read back with either a positional or a column-name row parser. fromJSON takes the id
 * from "sys" and takes the type, list and update text from the "en-US" values under "fields". The
 * list is kept as a JSON string. createAndInsert deletes every stored row of the same chart type
 * before inserting, so the new chart replaces the old one. chartForType then selects the row for a
 * type and expects exactly one match.
 */
package com.evviren.nyarchives.data.charts

import android.database.sqlite.SQLiteDatabase
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Chart(
    override var contentfulId: String,
    var type: ChartType,
    var list: String,
    var updated: String
) : ContentfulItem {
    override val tableName : String
        get() = Chart.TableName

    /**
     * Values go in the same column order that the positional parser reads them. insertOrThrow
     * throws on a failed insert instead of returning -1.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(Chart.TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.Type.column to type.type,
            Columns.List.column to list,
            Columns.Updated.column to updated)
    }

    companion object : NYADataFactory<Chart>, KoinComponent {
        const val TableName = "Chart"

        enum class Columns(val column : String) {
            ContentfulId("contentfulId"),
            Type("type"),
            List("list"),
            Updated("updated"),
        }

        override fun rowParser(startIndex : Int, resetAfterParse : Boolean): NYRowParser<Chart> {
            // finalIndex advances once per column, so after a row it sits four past the start. For
            // example, a start of 2 gives a finalRow of 6, which tells a caller where any
            // following columns begin.
            class ChartRowParser(private val initialReset : Boolean, private val initialStart : Int, var startIndex : Int, var resetAfterParse : Boolean) : NYRowParser<Chart> {
                private var finalIndex : Int = initialStart

                override fun parseRow(columns: Array<Any?>): Chart {
                    val id = columns[finalIndex++] as String
                    // A stored type string that matches no ChartType makes fromString throw
                    // InvalidData.
                    val type = ChartType.fromString(columns[finalIndex++] as String)
                    val list = columns[finalIndex++] as String
                    val updated = columns[finalIndex++] as String

                    val chart = Chart(id, type, list, updated)

                    // Rewind to the first column so the same parser can read the next row
                    if(initialReset) {
                        finalIndex = initialStart
                    }

                    return chart
                }

                /**
                 * Without the reset this points just past the chart's last column. With the reset
                 * it is back at the starting column.
                 */
                override val finalRow: Int
                    get() = finalIndex

            }

            return ChartRowParser(resetAfterParse, startIndex, startIndex, resetAfterParse)
        }

        override fun mapRowParser(): MapRowParser<Chart> {
            class ChartRowParser : MapRowParser<Chart> {
                /**
                 * Values are looked up by column name, so cursor column order does not matter. A
                 * missing or null value fails the String cast.
                 */
                override fun parseRow(columns: Map<String, Any?>): Chart {
                    val contentfulId = columns[Columns.ContentfulId.column] as String
                    val type = ChartType.fromString(columns[Columns.Type.column] as String)
                    val list = columns[Columns.List.column] as String
                    val updated = columns[Columns.Updated.column] as String

                    return Chart(contentfulId, type, list, updated)
                }
            }

            return ChartRowParser()
        }

        override fun fromJSON(json: JsonObject): Chart {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!

            // Each !! throws when the object, field or its "en-US" value is absent from the entry.
            val id = sys.string("id") as String
            val type = ChartType.fromString(fields.obj("type")?.string("en-US")!!)
            // The topList array is re-serialised to JSON text so it fits the single string column.
            val topList = fields.obj("topList")?.array<String?>("en-US")?.toJsonString()!!
            val updateString = fields.obj("updateString")?.string("en-US")!!

            return Chart(id, type, topList, updateString)
        }

        fun delete(database : SQLiteDatabase, contentfulId: String) {
            // This uses Anko's named {itemId} placeholder, while deleteChart binds a positional ?
            // argument.
            database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}", "itemId" to contentfulId)
        }

        fun deleteChart(database : SQLiteDatabase, type : ChartType) {
            database.delete(TableName, "${Columns.Type.column} = ?", arrayOf(type.type))
        }

        override fun createAndInsert(database : SQLiteDatabase, json: JsonObject): Chart {
            val chart = Chart.fromJSON(json)
            // Deleting first keeps a single row per type, which chartForType relies on because
            // parseSingle rejects more than one row.
            deleteChart(database, chart.type)
            chart.insert(database)

            return chart
        }

        fun chartForType(database : SQLiteDatabase, type : ChartType): Chart {
            return database.select("Chart")
                .whereArgs("${Columns.Type.column} = {type}", "type" to type.type)
                .exec { parseSingle(Chart.rowParser()) }
        }

        fun chartForType(type : ChartType): Chart {
            // The database comes from Koin, and use runs the query with the open SQLiteDatabase as
            // this.
            return get<NYDatabase>().use { chartForType(this, type) }
        }
    }

    enum class ChartType(var type : String) {
        Top40("Top40"),
        Top10("Top10");

        companion object {
            /**
             * Matching is exact and case-sensitive against each constant's type text. For example,
             * "top40" finds nothing and throws InvalidData.
             */
            fun fromString(string: String) = values().find { it.type == string } ?: throw InvalidData()
        }
    }
}
