/*
 * Turns Contentful asset JSON into rows of the Asset table and reads those rows back as Asset
 * objects. fromJSON walks the nested sys, fields, file, en-US and details objects, gives the url
 * an https: prefix if it lacks one, and passes it through Servers.address. createAndInsert then
 * writes the row. Rows are read back in one of two ways: a positional parser that walks a shared
 * column array from a start index, or a MapRowParser keyed by column name, which the id and url
 * lookups use. The lookups that take no database get an NYDatabase through Koin and return null on
 * any exception.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Asset(val assetId: String?,
                 val url: String = "",
                 val type: String = "",
                 val byteSize: Long? = 0,
                 val width: Long? = 0,
                 val height: Long? = 0
): NYData {

    /**
     * Writes all six columns, and insertOrThrow returns the new row id. It throws instead of
     * returning -1 when the insert fails, for example on a constraint violation.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(
            TableName,
            Companion.Columns.AssetId.column to this.assetId,
            Companion.Columns.URL.column to this.url,
            Companion.Columns.Type.column to this.type,
            Companion.Columns.ByteSize.column to this.byteSize,
            Companion.Columns.Width.column to this.width,
            Companion.Columns.Height.column to this.height
        )
    }

    companion object: NYADataFactory<Asset>, KoinComponent {

        const val TableName = "Asset"

        const val VideoThumbType = "vimeo/jpg"

        /**
         * The declaration order here is the order the positional parser reads columns in. The size
         * of this enum, six, is how far that parser advances its index when a parse fails.
         */
        enum class Columns(val column: String) {
            AssetId("assetId"),
            URL("url"),
            Type("type"),
            ByteSize("byteSize"),
            Width("width"),
            Height("height")
        }

        override fun fromJSON(json: JsonObject): Asset {
            val sys: JsonObject? = json.obj("sys")
            val fields: JsonObject? = json.obj("fields")
            val file: JsonObject? = fields?.obj("file")
            val enUs: JsonObject? = file?.obj("en-US")
            val details: JsonObject? = enUs?.obj("details")
            var url = enUs?.string("url")!!
            if (!url.startsWith("https:", true)) {
                url = "https:${url}"
            }
            val contentfulId = sys?.string("id")!!
            val type: String = enUs?.string("contentType")!!
            val size: Long = details?.long_("size")!!
            // Width and height are read from details.image and are required, so JSON without an
            // image object throws here even though the fields are nullable.
            val width: Long = details?.obj("image")?.long_("width")!!
            val height: Long = details?.obj("image")?.long_("height")!!
            return Asset(contentfulId, Servers.address(url), type, size, width, height)
        }

        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Asset {
            // The exception is logged and then rethrown, so callers still see that the parse or
            // insert failed and nothing is returned.
            return try {
                val entity = Asset.fromJSON(json)
                entity.insert(database)
                entity
            } catch (e: Exception) {
                Log.d("Parsing","Asset failed to insert${e.localizedMessage ?: ""}")
                throw e
            }
        }

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Asset> {
            // finalIndex is shared across calls. Without reset it advances by six per parse, so
            // with startIndex 3, finalRow reads 9 after one parse, which is where the next entity
            // in a joined row starts. With resetAfterParse true, it returns to 3 so the same
            // offsets fit the next row.
            class AssetRowParser(val startIndex: Int, val resetAfterParse: Boolean) : NYRowParser<Asset> {
                private var finalIndex = startIndex
                override val finalRow: Int
                    get() = this.finalIndex
                override fun parseRow(columns: Array<(Any)?>): Asset {
                    try {
                        // The nullable fields use as?, so a null or wrongly typed value becomes
                        // null. url and type use a hard cast, which throws on null and leads to
                        // the catch branch.
                        val assetId: String? = columns[finalIndex++] as? String
                        val url: String = columns[finalIndex++] as String
                        val type: String = columns[finalIndex++] as String
                        val byteSize: Long? = columns[finalIndex++] as? Long
                        val width: Long? = columns[finalIndex++] as? Long
                        val height: Long? = columns[finalIndex++] as? Long
                        val result = Asset(assetId, url, type, byteSize, width, height)
                        if (resetAfterParse) {
                            finalIndex = startIndex
                        }
                        return result
                    } catch (e: Exception) {
                        // Any cast failure, such as a null url or type, yields this placeholder
                        // with an empty id instead of throwing; the index ends where a whole
                        // parse would leave it.
                        finalIndex = if (resetAfterParse) startIndex else startIndex + Columns.values().size
                        return Asset("", "", "", 0, 0, 0)
                    }
                }
            }
            return AssetRowParser(startIndex, resetAfterParse)
        }

        override fun mapRowParser(): MapRowParser<Asset> {
            class AssetRowParser : MapRowParser<Asset> {
                /**
                 * This parser looks values up by column name, so column order and extra columns in
                 * the cursor do not matter. A null url or type still throws here, because unlike
                 * the positional parser there is no catch.
                 */
                override fun parseRow(columns: Map<String, Any?>): Asset {
                    val assetId: String? = columns[Columns.AssetId.column] as? String
                    val url: String = columns[Columns.URL.column] as String
                    val type: String = columns[Columns.Type.column] as String
                    val byteSize: Long? = columns[Columns.ByteSize.column] as? Long
                    val width: Long? = columns[Columns.Width.column] as? Long
                    val height: Long? = columns[Columns.Height.column] as? Long
                    return Asset(assetId, url, type, byteSize, width, height)
                }
            }
            return AssetRowParser()
        }

        fun delete(database: SQLiteDatabase, assetId: String) {
            // Anko substitutes the {assetId} placeholder in the where clause with the value of the
            // named argument pair.
            database.delete("${Asset.TableName}", "${Columns.AssetId.column} = {assetId}", "assetId" to assetId)
        }

        fun delete(database: SQLiteDatabase, json: JsonObject) {
            // A missing sys.id raises JSONMissingFieldError, so nothing is deleted.
            val contentfulId: String = json.obj("sys")?.string("id") ?: throw JSONMissingFieldError("id", "DeleteAsset")
            this.delete(database, contentfulId)
        }

        fun withContentfulId(database: SQLiteDatabase, id: String): Asset? {
            // parseSingle throws unless exactly one row matches, so a missing id propagates as an
            // exception from this overload.
            return database.select(TableName)
                .whereSimple("${Columns.AssetId.column} = ?", id).parseSingle(mapRowParser())
        }

        fun withContentfulId(id: String): Asset? {
            val database: NYDatabase = get()
            var asset: Asset? = null
            try {
                // Any exception leaves asset null, including parseSingle finding zero or several
                // rows, so callers cannot tell "not found" from a database error.
                asset = database.use { withContentfulId(this, id) }
            } catch (e: Exception) {
            }
            return asset
        }

        /**
         * Stored urls carry the scheme added in fromJSON, so urlPath must include it to match; it
         * goes through Servers.address as the stored urls did.
         */
        fun withURL(urlPath: String): Asset? {
            val database: NYDatabase = get()
            var asset: Asset? = null
            try {
                asset = database.use {
                    select(TableName)
                        .whereSimple("${Columns.URL.column} = ?", Servers.address(urlPath)).parseSingle(mapRowParser())
                }
            } catch (e: Exception) {
            }
            return asset
        }

    }

}
