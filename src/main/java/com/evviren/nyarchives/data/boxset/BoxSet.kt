/*
 * Maps a box set between Contentful JSON, a SQLite table and the model object. fromJSON reads the
 * English-locale fields, and createAndInsert stores the row, then a timeline entry, then album
 * references, logging and rethrowing any failure. Two parsers rebuild a BoxSet from query results,
 * one by column position and one by column name. insert writes the release date as a string
 * through DateConverter, which both parsers turn back into a Date. delete removes the timeline and
 * album-reference rows before the box set row itself.
 */
package com.evviren.nyarchives.data.boxset

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.TimelineItem
import com.evviren.nyarchives.data.TimelineObject
import com.evviren.nyarchives.database.NYDatabase
import java.util.Date
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.koin

data class BoxSet(override var contentfulId: String, var boxSetId: String, var title: String, var releaseDate: Date, var imageId: String) : ContentfulItem, KoinComponent {

    override val tableName: String get() = "BoxSet"

    companion object : NYADataFactory<BoxSet>, KoinComponent {
        const val TableName = "BoxSet"

        enum class Columns constructor(val column: String) {
            ContentfulId("contentfulId"),
            BoxSetId("boxSetId"),
            Title("title"),
            ReleaseDate("releaseDate"),
            ImageId("imageId")
        }

        /**
         * The returned parser reads five consecutive columns starting at startIndex, in the order
         * of Columns, so a box set can be parsed from inside a wider joined row. Afterwards
         * finalRow points just past them: startIndex 3 gives finalRow 8, where the caller can
         * parse the next object. With resetAfterParse the index returns to startIndex after each
         * row, so one parser instance works for every row of a cursor.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<BoxSet> {
            class BoxSetParser(val startIndex: Int, val resetAfterParse: Boolean) : NYRowParser<BoxSet> {
                private var finalIndex = startIndex
                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>) : BoxSet {
                    val boxsetCF = columns[finalIndex++] as String
                    val boxsetID = columns[finalIndex++] as String
                    val title = columns[finalIndex++] as String
                    val dateconvert = DateConverter()
                    // If the converter returns null for this string, the !! below throws and the
                    // row is not parsed.
                    val date = dateconvert.toDate(columns[finalIndex++] as String)
                    val imageid = columns[finalIndex++] as String
                    val boxSet = BoxSet(boxsetCF, boxsetID, title, date!!, imageid)
                    if (resetAfterParse) { finalIndex = startIndex }
                    return boxSet
                }
            }
            return BoxSetParser(startIndex, resetAfterParse)
        }

        /**
         * Looks each value up by column name, so column order in the result does not matter; a
         * missing or non-string value fails the cast.
         */
        override fun mapRowParser(): MapRowParser<BoxSet> {
            class BoxSetMapRowParser : MapRowParser<BoxSet> {
                override fun parseRow(columns: Map<String,Any?>) : BoxSet {
                    val boxsetCF = columns[Columns.ContentfulId.column] as String
                    val boxsetID = columns[Columns.BoxSetId.column] as String
                    val title = columns[Columns.Title.column] as String
                    val dateconvert = DateConverter()
                    val date = dateconvert.toDate(columns[Columns.ReleaseDate.column] as String)
                    val imageid = columns[Columns.ImageId.column] as String
                    val boxSet = BoxSet(boxsetCF, boxsetID, title, date!!, imageid)
                    return boxSet
                }
            }
            return BoxSetMapRowParser()
        }

        override fun fromJSON(json: JsonObject): BoxSet {
            //Convert the JSON for the specific fields present on a BoxSet:
            val contentFields = json.obj("fields")!!
            val sys = json.obj("sys")!!

            val dateconvert = DateConverter()
            val cf = sys.string("id")!!
            // Each field is a map from locale to value, and only "en-US" is read; any missing step
            // ends in a NullPointerException from !!.
            val boxsetID = contentFields.obj("id")?.string("en-US")!!
            val name = contentFields.obj("title")?.string("en-US")!!
            val releaseDate = dateconvert.toDate(contentFields.obj("releaseDate")?.string("en-US"))!!
            // The image is stored as the linked asset's sys id, not as a URL.
            val imageID = getUrlImg(contentFields.obj("timelineImage"))

            return BoxSet(cf, boxsetID, name, releaseDate, imageID)
        }

        /**
         * Follows en-US, then sys, then id; a null at any step, including a null json, makes !!
         * throw.
         */
        private fun getUrlImg(json: JsonObject?): String {
            return json?.obj("en-US")?.obj("sys")?.string("id")!!
        }

        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): BoxSet {
            try {
                val boxSet = fromJSON(json)
                boxSet.insert(database)
                val contentFields = json.obj("fields")!!

                // These dependent rows are written only after the box set row is inserted, since
                // insertOrThrow throws on failure and stops the chain.
                TimelineObject.insertBoxset(database, boxSet)
                // The items array may be absent, in which case null is passed on.
                BoxSetAlbumReference.createAndInsert(database, boxSet.contentfulId, contentFields.obj("items")?.array("en-US"))
                return boxSet
            } catch (e: Exception) {
                // Logs and rethrows, so callers still receive the original exception.
                Log.d("Parsing", "BoxSet failed to insert" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        /**
         * Dependent rows keyed by the same contentfulId are removed before the box set row.
         */
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            //First, remove the object for the timeline
            TimelineObject.deleteItem(database, contentfulId)
            //Remove references to albums
            BoxSetAlbumReference.deleteBoxSetRefererence(database, contentfulId)
            //Remove the box set:
            database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}", "itemId" to contentfulId)
        }

        /**
         * Returns the title from the first result row, or null when anything in the query throws,
         * for example getString failing when there is no matching row.
         */
        fun nameForObjectWithID(contentfulId: String): String? {
            return try {
                val query = koin.get<NYDatabase>().use {
                    select(TableName, Columns.Title.column)
                        .whereArgs("${Columns.ContentfulId} = {contentfulId}", "contentfulId" to contentfulId)
                        .exec {
                            moveToFirst()
                            getString(0)
                        }
                }
                query
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * insertOrThrow raises an exception rather than returning -1 when the insert fails.
     */
    override fun insert(database: SQLiteDatabase): Long{
        val dateconvert = DateConverter()
        return database.insertOrThrow(TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.BoxSetId.column to boxSetId,
            Columns.Title.column to title,
            Columns.ReleaseDate.column to dateconvert.toString(releaseDate)!!,
            Columns.ImageId.column to imageId)
    }

    /**
     * Delegates to TimelineItem, passing this box set; the result may be null.
     */
    fun items(): List<TimelineItem>? {
        return TimelineItem.itemsInBoxSet(this)
    }
}
