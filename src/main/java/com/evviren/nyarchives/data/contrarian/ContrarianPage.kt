package com.evviren.nyarchives.data.contrarian

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.DataNotFoundError
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.contrarian.style.NewsStyle.Column
import com.evviren.nyarchives.data.helpers.extractId
import com.evviren.nyarchives.data.helpers.patchUpImageURLsOptional
import com.evviren.nyarchives.data.helpers.toBoolean
import com.evviren.nyarchives.data.helpers.toInt
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.DefaultDividerLength
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.koin

/**
 * One Contrarian page as stored in the ContrarianPage table, built either from a JSON entry
 * (fromJSON) or from a database row (rowParser or mapRowParser); order is a private var because
 * pages() overwrites it after loading.
 */
data class ContrarianPage(override var contentfulId: String,
                          val title: String,
                          val columnTitles: String?,
                          val linkString: String?,
                          private var order: Int,
                          val layout: String,
                          val dividerWidths: String?,
                          val leftHeadline: String?,
                          val centerHeadline: String?,
                          val rightHeadline: String?,
                          val fourthHeadline: String?,
                          val fifthHeadline: String?,
                          val pageHeader: String?,
                          val styleName: String?,
                          val darkMode: Boolean,
                          val backgroundImage: String?) : ContentfulItem {

    override val tableName: String = ContrarianPage.TableName

    /**
     * Writes one row with every field; darkMode goes in as an integer through toInt, and the order
     * column uses the quoted name from Columns.Order because order is an SQL keyword.
     */
    override fun insert(database: SQLiteDatabase) = database.insert(ContrarianPage.TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.Title.column to title,
            Columns.ColumnTitles.column to columnTitles,
            Columns.LinkString.column to linkString,
            Columns.Order.column to order,
            Columns.Layout.column to layout,
            Columns.DividerWidths.column to dividerWidths,
            Columns.LeftHeadline.column to leftHeadline,
            Columns.CenterHeadline.column to centerHeadline,
            Columns.RightHeadline.column to rightHeadline,
            Columns.FourthHeadline.column to fourthHeadline,
            Columns.FifthHeadline.column to fifthHeadline,
            Columns.PageHeader.column to pageHeader,
            Columns.StyleName.column to styleName,
            Columns.DarkMode.column to darkMode.toInt(),
            Columns.BackgroundImage.column to backgroundImage)

    /**
     * The companion acts as the NYADataFactory for this type, and as a KoinComponent so the
     * overloads without a database parameter can fetch NYDatabase from koin and run inside its use
     * block.
     */
    companion object: NYADataFactory<ContrarianPage>, KoinComponent {
        // Order holds the quoted name used when writing, while OrderForParse holds the bare name
        // the map parser looks up in a result row; the two must stay in step with each other.
        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            Title("title"),
            ColumnTitles("columnTitles"),
            LinkString("linkString"),
            Order("\"order\""),
            Layout("layout"),
            DividerWidths("dividerWidths"),
            LeftHeadline("leftHeadline"),
            CenterHeadline("centerHeadline"),
            RightHeadline("rightHeadline"),
            FourthHeadline("fourthHeadline"),
            FifthHeadline("fifthHeadline"),
            OrderForParse("order"),
            PageHeader("pageHeader"),
            StyleName("styleName"),
            DarkMode("darkMode"),
            BackgroundImage("backgroundImage")
        }

        // Reads an entry whose id is under "sys" and whose fields are each wrapped in an "en-US"
        // value. The id, title, order and layout are required, and the !! calls throw if any of
        // them is missing; every other field may be absent and becomes null.
        override fun fromJSON(json: JsonObject): ContrarianPage {
            val fields = json.obj("fields")
            val contentfulId = json.obj("sys")?.string("id")!!
            val title = fields?.obj("title")?.string("en-US")!!
            // The JSON key is "columnsTitles"; its array is stored re-serialised as a JSON string,
            // not as separate values.
            val columnTitles = fields.obj("columnsTitles")?.array<Any?>("en-US")?.toJsonString()
            val linkString = fields.obj("linkString")?.string("en-US")
            // order arrives as a long and is narrowed to Int.
            val order = fields.obj("order")?.long("en-US")!!.toInt()
            val layout = fields.obj("layout")?.string("en-US")!!
            val dividerWidths = fields.obj("dividerWidths")?.string("en-US")
            // Each headline that is present passes through patchUpImageURLsOptional before it is
            // stored.
            val leftHeadline = patchUpImageURLsOptional(fields.obj("leftHeadline")?.string("en-US"))
            val centerHeadline = patchUpImageURLsOptional(fields.obj("centerHeadline")?.string("en-US"))
            val rightHeadline = patchUpImageURLsOptional(fields.obj("rightHeadline")?.string("en-US"))
            val fourthHeadline = patchUpImageURLsOptional(fields.obj("fourthHeadline")?.string("en-US"))
            val fifthHeadline = patchUpImageURLsOptional(fields.obj("fifthHeadline")?.string("en-US"))
            // pageHeader and backgroundImage are nested objects in the JSON; only the String? that
            // extractId returns for them is kept.
            val pageHeader = extractId(fields.obj("pageHeader")?.obj("en-US"))
            val styleName = fields.obj("styleName")?.string("en-US")
            // A missing darkMode field means false.
            val darkMode = fields.obj("darkMode")?.boolean("en-US") ?: false
            val backgroundImage = extractId(fields.obj("backgroundImage")?.obj("en-US"))

            return ContrarianPage(contentfulId, title, columnTitles, linkString, order, layout, dividerWidths,
                    leftHeadline, centerHeadline, rightHeadline, fourthHeadline, fifthHeadline, pageHeader,
                    styleName, darkMode, backgroundImage)
        }

        // Parses and inserts in one step; any exception from either step is logged under the
        // "Parsing" tag and rethrown, so the caller still sees the failure.
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): ContrarianPage {
            return try {
                val page = ContrarianPage.fromJSON(json)
                page.insert(database)
                page
            } catch (e: Exception) {
                Log.d("Parsing", "Page failed to insert" + e.localizedMessage)
                throw e
            }
        }

        // Builds a positional parser that reads 16 consecutive values starting at startIndex, so
        // it can read a slice of a wider row. The reads must follow the table's column order,
        // which is the same order insert uses.
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<ContrarianPage> {
            class ContrarianPageRowParser(val resetAfterParse: Boolean, val startIndex: Int)
                :NYRowParser<ContrarianPage> {
                /**
                 * Advances by one for each value read. With startIndex 3 and no reset, finalRow is
                 * 19 after a parse, which is where a following parser can start.
                 */
                private var finalIndex = startIndex

                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>): ContrarianPage {
                    // Required columns use a hard cast and throw on null; nullable ones use as?
                    // and become null for anything that is not a String.
                    val contentfulId: String = columns[finalIndex++] as String
                    val title: String = columns[finalIndex++] as String
                    val columnTitles: String? = columns[finalIndex++] as? String
                    val linkString: String? = columns[finalIndex++] as? String
                    // SQLite integers come back as Long. order is narrowed to Int, and darkMode is
                    // converted through toBoolean.
                    val order: Int = (columns[finalIndex++] as Long).toInt()
                    val layout: String = columns[finalIndex++] as String
                    val dividerWidths: String? = columns[finalIndex++] as? String
                    val leftHeadline: String? = columns[finalIndex++] as? String
                    val centerHeadline: String? = columns[finalIndex++] as? String
                    val rightHeadline: String? = columns[finalIndex++] as? String
                    val fourthHeadline: String? = columns[finalIndex++] as? String
                    val fifthHeadline: String? = columns[finalIndex++] as? String
                    val pageHeader: String? = columns[finalIndex++] as? String
                    val styleName: String? = columns[finalIndex++] as? String
                    // Unlike the map parser, a null darkMode throws here instead of defaulting to
                    // false.
                    val darkMode: Boolean = (columns[finalIndex++] as Long).toBoolean()
                    val backgroundImage: String? = columns[finalIndex++] as? String

                    val page = ContrarianPage(contentfulId, title, columnTitles, linkString, order, layout,
                            dividerWidths, leftHeadline, centerHeadline, rightHeadline, fourthHeadline, fifthHeadline,
                            pageHeader, styleName, darkMode, backgroundImage)

                    // Resetting lets one parser instance handle row after row. Without the reset,
                    // a second parseRow continues from where the last one stopped.
                    if (resetAfterParse)
                        finalIndex = startIndex

                    return page
                }
            }
            return ContrarianPageRowParser(resetAfterParse, startIndex)
        }

        // Looks values up by column name, so the column order in the query does not matter;
        // pages(database) and named use this parser.
        override fun mapRowParser(): MapRowParser<ContrarianPage> {
            class ContrarianPageRowParser: MapRowParser<ContrarianPage> {
                override fun parseRow(columns: Map<String, Any?>): ContrarianPage {
                    val contentfulId: String = columns[Columns.ContentfulId.column] as String
                    val title: String = columns[Columns.Title.column] as String
                    val columnTitles: String? = columns[Columns.ColumnTitles.column] as? String
                    val linkString: String? = columns[Columns.LinkString.column] as? String
                    // The result map is keyed by the unquoted name, so this lookup uses
                    // OrderForParse rather than Order.
                    val order: Int = (columns[Columns.OrderForParse.column] as Long).toInt()
                    val layout: String = columns[Columns.Layout.column] as String
                    val dividerWidths: String? = columns[Columns.DividerWidths.column] as? String
                    val leftHeadline: String? = columns[Columns.LeftHeadline.column] as? String
                    val centerHeadline: String? = columns[Columns.CenterHeadline.column] as? String
                    val rightHeadline: String? = columns[Columns.RightHeadline.column] as? String
                    val fourthHeadline: String? = columns[Columns.FourthHeadline.column] as? String
                    val fifthHeadline: String? = columns[Columns.FifthHeadline.column] as? String
                    val pageHeader: String? = columns[Columns.PageHeader.column] as? String
                    val styleName: String? = columns[Columns.StyleName.column] as? String
                    // A missing or non-Long darkMode value falls back to false.
                    val darkMode: Boolean = (columns[Columns.DarkMode.column] as? Long)?.toBoolean() ?: false
                    val backgroundImage: String? = columns[Columns.BackgroundImage.column] as? String

                    return ContrarianPage(contentfulId, title, columnTitles, linkString, order, layout,
                            dividerWidths, leftHeadline, centerHeadline, rightHeadline, fourthHeadline, fifthHeadline,
                            pageHeader, styleName, darkMode, backgroundImage)
                }
            }
            return ContrarianPageRowParser()
        }

        const val TableName = "ContrarianPage"

        // Returns every row in whatever order the query yields, with order as it is stored.
        fun pages(database: SQLiteDatabase): List<ContrarianPage> =
            database.select(ContrarianPage.TableName).parseList(ContrarianPage.mapRowParser())

        // The order is taken from the number after the dash in the title, e.g. "page-3"
        fun pages(): List<ContrarianPage> = koin.get<NYDatabase>().use { pages(this) }.onEach {
            // Splitting "page-12" gives ["page", "12"], so the order becomes 12, and the pages
            // sort numerically (2 before 12). A title without a dash, or with a non-numeric part
            // after it, throws. The change to order affects only the objects in memory, not the
            // table.
            it.order = it.title.split('-')[1].toInt()
        }.sortedBy { it.order }

        // Looks a page up by title, so pageNumber 4 searches for "page-4", the same title pattern
        // that pages() parses.
        fun page(database: SQLiteDatabase, pageNumber: Int) = named(database, "page-$pageNumber")

        // Turns a null result into DataNotFoundError.
        fun page(pageNumber: Int) = koin.get<NYDatabase>().use { page(this, pageNumber) } ?: throw DataNotFoundError()

        // The title is passed as a bound argument to the "?" placeholder rather than written into
        // the SQL.
        fun named(database: SQLiteDatabase, page: String) = database.select(ContrarianPage.TableName)
                .whereSimple("${Columns.Title.column} = ?", page)
                .parseSingle(ContrarianPage.mapRowParser())

        // Anko replaces the {itemId} placeholder with contentfulId when it builds the where
        // clause, and every row with that id is removed.
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            database.delete(ContrarianPage.TableName,
                    "${Columns.ContentfulId.column} = {itemId}",
                    "itemId" to contentfulId)
        }

        fun named(page: String) = koin.get<NYDatabase>().use { named(this, page) }
    }

    /**
     * Returns the headline text for a column. Any column without a headline field, such as Sixth,
     * gives null.
     */
    fun titleForColumn(column: Column) = when(column) {
        Column.Left -> leftHeadline
        Column.Center -> centerHeadline
        Column.Right -> rightHeadline
        Column.Fourth -> fourthHeadline
        Column.Fifth -> fifthHeadline
        else -> null
    }

    fun dividerWidth(column: Column): Int {
        // A null dividerWidths gives an empty list, so every column gets the default. An entry
        // that is not an integer, including one with a space as in "2, 0", makes toInt throw.
        val widths = dividerWidths?.split(",")?.map { it.toInt() } ?: emptyList()
        // Maps each column to its position in the comma-separated list, from Left at 0 through
        // Sixth at 5.
        val idx = when (column) {
            Column.Left -> 0
            Column.Center -> 1
            Column.Right -> 2
            Column.Fourth -> 3
            Column.Fifth -> 4
            Column.Sixth -> 5
        }
        // Columns past the end of the list get DefaultDividerLength. For example, with "2,0,3",
        // Center gets 0 and Fourth gets the default.
        return if (idx < widths.size) {
            widths[idx]
        } else {
            DefaultDividerLength
        }
    }
}
