/*
 * Moves front-page notes between Contentful JSON, SQLite rows and PostIt objects. The companion
 * builds a PostIt from a JSON entry and inserts it, or reads rows back through either a positional
 * parser or a column-name parser. fetch returns only displayed notes, sorted by position, and
 * delete removes one note by its Contentful id. Style labels are stored as text and must match an
 * enum label exactly on every read.
 */
package com.evviren.nyarchives.data.frontPage

import android.database.sqlite.SQLiteDatabase

import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.helpers.patchUpImageURLs
import com.evviren.nyarchives.data.helpers.toBoolean

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

data class PostIt(
        override var contentfulId: String,
        val itemOrder: Long,
        val url: String? = null,
        val content: String,
        val display: Boolean,
        val style: Style
) : ContentfulItem {
    companion object : NYADataFactory<PostIt> {
        const val TableName="PostIt"

        enum class Columns(val column: String){
            ContentfulId("contentfulId"),
            ItemOrder("itemOrder"),
            Url("url"),
            Content("content"),
            Display("display"),
            Style("style")
        }

        /**
         * The returned parser is stateful: each parseRow reads six consecutive columns and
         * advances finalIndex. For example, with startIndex 3 it reads columns 3 to 8 and finalRow
         * becomes 9. With resetAfterParse, the index goes back to 3, so the next row is read from
         * the same positions.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<PostIt>
                = object  : NYRowParser<PostIt> {
            private var finalIndex = startIndex
            val startindex = startIndex
            val resetAfterParse = resetAfterParse
            override val finalRow get() = finalIndex

            // The read order must match the Columns order. Display arrives as an integer, and any
            // nonzero value counts as true.
            override fun parseRow(columns: Array<Any?>) =
                    PostIt(
                            contentfulId = columns[finalIndex++] as String,
                            itemOrder = columns[finalIndex++] as Long,
                            url = columns[finalIndex++] as? String,
                            content = columns[finalIndex++] as String,
                            display = (columns[finalIndex++] as Long) != 0L,
                            style= Style.fromString(columns[finalIndex++] as String)
                    ).also {
                        if (resetAfterParse)
                            finalIndex=startIndex
                    }
        }

        /**
         * Looks values up by column name, so it does not depend on column order the way rowParser
         * does.
         */
        override fun mapRowParser(): MapRowParser<PostIt> = object: MapRowParser<PostIt>{ override fun parseRow(columns: Map<String, Any?>): PostIt =
                PostIt(contentfulId = columns[Columns.ContentfulId.column] as String,
                        itemOrder = columns[Columns.ItemOrder.column] as Long,
                        url = columns[Columns.Url.column] as? String,
                        content = columns[Columns.Content.column] as String,
                        display = (columns[Columns.Display.column] as Long).toBoolean(),
                        style = Style.fromString(columns[Columns.Style.column] as String)
                )
        }

        /**
         * Localized values sit under "en-US". Url is optional, but a missing id, content, display
         * or style makes the !! throw.
         */
        override fun fromJSON(json: JsonObject): PostIt {
            val fields = json.obj("fields")!!
            val sys = json.obj("sys")!!
            return PostIt(
                    contentfulId = sys.string("id")!!,
                    // position name maps to sort order; missing or unknown counts as top
                    itemOrder = fields.obj("id")?.string("en-US").run {
                        // A position of "middle" gives 1, which sorts between top (0) and bottom
                        // (2).
                        when (this) {
                            "top" -> 0L
                            "middle" -> 1L
                            "bottom" -> 2L
                            else -> 0L
                        }
                    },
                    url = fields.obj("url")?.string("en-US"),
                    content = fields.obj("content")?.string("en-US")!!.patchUpImageURLs(),
                    display = fields.obj("display")?.boolean("en-US")!!,
                    style = Style.fromString(fields.obj("style")?.string("en-US")!!)

            )

        }

        /**
         * The item is returned only after insertOrThrow succeeds; a failed insert throws instead
         * of returning.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): PostIt {
            val item = fromJSON(json)
            item.insert(database)
            return item
        }

        fun fetch(database: SQLiteDatabase): List<PostIt> {
            // Keeps only rows whose display is 1, with top notes first. Notes sharing the same
            // itemOrder have no defined order here.
            return database.select(TableName).whereArgs("${Columns.Display.column} = 1")
                    .orderBy(Columns.ItemOrder.column, SqlOrderDirection.ASC)
                    .parseList(mapRowParser())
        }

        fun delete(database: SQLiteDatabase, contentfulId: String) {
            // {itemId} is a named placeholder that Anko binds to contentfulId.
            database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}", "itemId" to contentfulId)
        }

        enum class Style(var style: String) {
            Paper_Small("paper S"),
            Paper_Medium("paper M"),
            Paper_Large("paper L"),
            PostIt_1("postit 1"),
            PostIt_2("postit 2"),
            PostIt_3("postit 3"),
            Postit_4("postit 4"),
            Postit_5("postit 5");

            companion object {
                /**
                 * Linear match on the exact label text. An unknown label throws InvalidData, which
                 * aborts both JSON import and row parsing.
                 */
                fun fromString(style: String): Style  {
                    for (item in values()){
                        if (item.style == style)
                            return item
                    }
                    throw InvalidData()
                }
            }
        }
    }

    override fun insert(database: SQLiteDatabase): Long {
        // Style is saved as its label rather than the enum name, so fromString can read it back.
        return database.insertOrThrow(TableName,
                Columns.ContentfulId.column to contentfulId,
                Columns.ItemOrder.column to itemOrder,
                Columns.Url.column to url,
                Columns.Content.column to content,
                Columns.Display.column to display,
                Columns.Style.column to style.style
        )
    }

    override val tableName: String = TableName

    /**
     * True for the five "postit N" styles and false for the three paper styles.
     */
    fun isPostIt() = style.style.startsWith("postit")
}
