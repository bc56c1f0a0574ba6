/*
 * Models one news article that arrives as CMS entry JSON (each field nested under an "en-US" key),
 * is stored in the News table and is read back for display by page and column. Data flows from
 * fromJSON into createAndInsert, which writes the row with insert and then one video-thumbnail
 * Asset per embedded video; the requery overload instead writes a text-only copy into the
 * VirtualNews search table through insertFTS4 and getFTS5. Rows come back through either a
 * positional rowParser or a name-keyed mapRowParser. The insert, getFTS5 and mapRowParser all name
 * columns through the Columns enum, while rowParser depends on the table's physical column order.
 */
package com.evviren.nyarchives.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.util.Size
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.contrarian.VideoExtractor
import com.evviren.nyarchives.data.contrarian.VideoInfo
import com.evviren.nyarchives.data.helpers.existInFTS4
import com.evviren.nyarchives.data.helpers.extractId
import com.evviren.nyarchives.data.helpers.patchUpImageURLs
import com.evviren.nyarchives.data.helpers.patchUpImageURLsOptional
import com.evviren.nyarchives.data.helpers.toBoolean
import com.evviren.nyarchives.data.helpers.toInt
import com.evviren.nyarchives.database.NYDatabase
import java.util.Date
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Text fields that may hold image markup have already been passed through patchUpImageURLs by
 * fromJSON. available decides whether the page queries return the row, and contrarianPageId is the
 * key they filter on.
 */
data class NewsArticle(override var contentfulId: String,
                       var articleId: String,
                       var page: String,
                       var column: String,
                       var headline: String,
                       var subtitle: String?,
                       var callout: String?,
                       var titlesFullWidth: Boolean,
                       var date: Date,
                       var sticky: Boolean,
                       var byline: String?,
                       var image1: String?,
                       var image2: String?,
                       var vimeoId: String?,
                       var photoCaption: String?,
                       var bodyHeadline: String?,
                       var bodyText: String,
                       var showBodyText: Boolean,
                       var topTitleDivider: Int?,
                       var titleDivider: Int?,
                       var subtitleDivider: Int?,
                       var calloutDivider: Int?,
                       var headlineText: String?,
                       var available: Boolean,
                       var contrarianPageId: String?,
                       var excerpt: String?) : ContentfulItem {
    /**
     * Acts as the NYADataFactory for articles. Being a KoinComponent lets id() and the overloads
     * without a database parameter obtain NYDatabase through get(), so Koin must have NYDatabase
     * registered before they are called.
     */
    companion object : NYADataFactory<NewsArticle>, KoinComponent {
        /**
         * Every select, insert and delete in this file targets this table, while the full-text
         * copy is written to "VirtualNews".
         */
        const val TableName = "News"

        /**
         * Reads sys.id and each fields.<name>."en-US" value. The id, page, column, headline, date
         * and bodyText values are forced with !!, so a missing one throws NullPointerException. A
         * date that DateConverter returns null for also throws, because of the trailing !!.
         * Missing booleans default to false, and other optional fields stay null.
         */
        override fun fromJSON(json: JsonObject): NewsArticle {
            val fields = json.obj("fields")
            val sys = json.obj("sys")
            val dateF = DateConverter()

            // The Optional variant is used for fields that may be absent, keeping null instead of
            // failing. The required headline and bodyText use patchUpImageURLs after !!.
            val subtitle = patchUpImageURLsOptional(fields?.obj("subtitle")?.string("en-US"))
            val callout = patchUpImageURLsOptional(fields?.obj("callout")?.string("en-US"))

            val headlineText = patchUpImageURLsOptional(fields?.obj("headlineText")?.string("en-US"))

            // Articles hidden for the "native" environment are stored as unavailable
            val hiddenEnv = fields?.obj("hiddenEnv")?.array<String>("en-US") ?: JsonArray()
            // Example: hiddenEnv ["web", "native"] finds "native", so the article is stored with
            // available = false. A missing field becomes an empty JsonArray, so find returns null
            // and available is true.
            val isNative = hiddenEnv.find { it == "native" }
            val provisionalAvailable = isNative == null

            // image1, image2 and pageNumber are linked entries, so extractId takes their
            // identifier rather than a string. pageNumber is stored as contrarianPageId, the value
            // articlesForPage filters on.
            return NewsArticle(
                contentfulId = sys?.string("id")!!,
                articleId = fields?.obj("id")?.string("en-US")!!,
                page = fields?.obj("page")?.string("en-US")!!,
                column = fields?.obj("column")?.string("en-US")!!,
                headline = patchUpImageURLs(fields?.obj("headline")?.string("en-US")!!),
                subtitle = subtitle,
                callout = callout,
                titlesFullWidth = fields?.obj("titlesFullWidth")?.boolean_("en-US") ?: false,
                date = dateF.toDate(fields?.obj("date")?.string("en-US")!!)!!,
                sticky = fields?.obj("sticky")?.boolean_("en-US") ?: false,
                byline = fields?.obj("byline")?.string("en-US"),
                image1 = extractId(fields?.obj("image1")?.obj("en-US")),
                image2 = extractId(fields?.obj("image2")?.obj("en-US")),
                vimeoId = fields?.obj("vimeoId")?.string("en-US"),
                photoCaption = fields?.obj("photoCaption")?.string("en-US"),
                bodyHeadline = fields?.obj("bodyHeadline")?.string("en-US"),
                bodyText = patchUpImageURLs(fields?.obj("bodyText")?.string("en-US")!!),
                showBodyText = fields?.obj("showBodyText")?.boolean_("en-US") ?: false,
                topTitleDivider = fields?.obj("topTitleDivider")?.int_("en-US"),
                titleDivider = fields?.obj("titleDivider")?.int_("en-US"),
                subtitleDivider = fields?.obj("subtitleDivider")?.int_("en-US"),
                calloutDivider = fields?.obj("calloutDivider")?.int_("en-US"),
                headlineText = headlineText,
                available = provisionalAvailable,
                contrarianPageId = extractId(fields?.obj("pageNumber")?.obj("en-US")),
                excerpt = patchUpImageURLsOptional(fields?.obj("excerpt")?.string("en-US"))
            )
        }

        /**
         * The article row is inserted first, and its asset rows only follow if that succeeds,
         * because insertOrThrow throws and skips the loop. Any exception is logged and rethrown.
         * Asset rows inserted before a later failure are not removed here.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): NewsArticle {
            try {
                val news = fromJSON(json)
                news.insert(database)
                Log.d("[ContentfulSync]", "Inserted News")

                // This is a var because += on a read-only List builds a new list. Videos are
                // gathered from bodyText, then headlineText (falling back to headline when null),
                // then subtitle, and finally the explicit vimeoId.
                var videos = VideoExtractor(news.bodyText).extract()
                val videosInHeadline = VideoExtractor(news.headlineText ?: news.headline).extract()
                val videosInSubtitle = if(news.subtitle != null) VideoExtractor(news.subtitle!!).extract() else listOf()
                videos += videosInHeadline + videosInSubtitle

                if(news.vimeoId != null) {
                    // A vimeoId has no known size, so Size(0, 0) sends it to both fallbacks below.
                    videos += VideoInfo(Size(0, 0), news.vimeoId!!)
                }
                // Each non-positive dimension is replaced independently. Example: Size(640, 0)
                // gives width 640 and height 9, and Size(0, 0) gives 16 by 9.
                for(video in videos) {
                    val imageHeight = if(video.size.height > 0) {
                        video.size.height
                    } else {
                        9
                    }

                    val imageWidth = if(video.size.width > 0) {
                        video.size.width
                    } else {
                        16
                    }
                    // The asset is keyed by the video id and typed Asset.VideoThumbType, with the
                    // resolved width and height stored as Long.
                    val asset = Asset(video.id, "", Asset.VideoThumbType, 0, imageWidth.toLong(), imageHeight.toLong())
                    asset.insert(database)
                }

                return news
            } catch(err: Exception) {
                // The message is concatenated with no separator. Rethrowing lets the caller's sync
                // logic see the failure.
                Log.d("Parsing", "Article failed to insert" + (err.localizedMessage ?: ""))
                throw err
            }
        }

        /**
         * This is the search-index path for the requery database. It writes only the full-text
         * copy through insertFTS4, with no News row and no assets.
         */
        fun createAndInsert(database: io.requery.android.database.sqlite.SQLiteDatabase, json: JsonObject): NewsArticle {
            try {
                val news = fromJSON(json)
                news.insertFTS4(database)
                return news
            } catch(err: Exception) {
                Log.d("Parsing", "Article failed to insert" + (err.localizedMessage ?: ""))
                throw err
            }
        }

        /**
         * Reads 26 consecutive columns starting at startIndex, so the table's column order must
         * match the order of these reads exactly. finalRow reports the index after the last column
         * read, so a caller can hand the remaining columns of a joined row to another parser.
         * Example: with startIndex 0, finalRow becomes 26 after a parse.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean) : NYRowParser<NewsArticle> {
            class NewsArticleRowParser(val startIndex: Int, val resetAfterParse: Boolean) : NYRowParser<NewsArticle> {
                /**
                 * This is mutable state shared across calls. Without resetAfterParse, a second
                 * parseRow call starts at 26, not at startIndex.
                 */
                private var finalIndex = startIndex

                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>): NewsArticle {
                    // Non-null columns use a hard cast, which throws on NULL or on another type.
                    // Nullable columns use as?, which yields null.
                    val contentfulId = columns[finalIndex++] as String
                    val articleId = columns[finalIndex++] as String
                    val page = columns[finalIndex++] as String
                    val column = columns[finalIndex++] as String
                    val headline = columns[finalIndex++] as String
                    val subtitle = columns[finalIndex++] as? String
                    val callout = columns[finalIndex++] as? String
                    // Boolean flags are stored as SQLite integers, which arrive as Long and are
                    // converted with toBoolean.
                    val titlesFullWidth = toBoolean(columns[finalIndex++] as Long)
                    val dateF = DateConverter()
                    // Dates are stored as DateConverter strings. A NULL or unparseable value
                    // throws here because of the !!.
                    val date = dateF.toDate(columns[finalIndex++] as? String)!!
                    val sticky = toBoolean(columns[finalIndex++] as Long)
                    val byline = columns[finalIndex++] as? String
                    val image1 = columns[finalIndex++] as? String
                    val image2 = columns[finalIndex++] as? String
                    val vimeoId = columns[finalIndex++] as? String
                    val photoCaption = columns[finalIndex++] as? String
                    val bodyHeadline = columns[finalIndex++] as? String
                    val bodyText = columns[finalIndex++] as String
                    val showBodyText = toBoolean(columns[finalIndex++] as Long)
                    // SQLite returns integers as Long, so they are narrowed to Int. as? keeps a
                    // NULL divider as null.
                    val topTitleDivider = (columns[finalIndex++] as? Long)?.toInt()
                    val titleDivider = (columns[finalIndex++] as? Long)?.toInt()
                    val subtitleDivider = (columns[finalIndex++] as? Long)?.toInt()
                    val calloutDivider = (columns[finalIndex++] as? Long)?.toInt()
                    val headlineText = columns[finalIndex++] as? String
                    val available = toBoolean(columns[finalIndex++] as Long)
                    val contrarianPageId = columns[finalIndex++] as? String
                    val excerpt = columns[finalIndex++] as? String

                    val data = NewsArticle(contentfulId = contentfulId, articleId = articleId, page = page, column = column, headline = headline, subtitle = subtitle, callout = callout, titlesFullWidth = titlesFullWidth, date = date, sticky = sticky, byline = byline, image1 = image1, image2 = image2, vimeoId = vimeoId, photoCaption = photoCaption, bodyHeadline = bodyHeadline, bodyText = bodyText, showBodyText = showBodyText, topTitleDivider = topTitleDivider, titleDivider = titleDivider, subtitleDivider = subtitleDivider, calloutDivider = calloutDivider, headlineText = headlineText, available = available, contrarianPageId = contrarianPageId, excerpt = excerpt)

                    // Rewinding lets the same parser instance be reused for every row of a result
                    // set.
                    if(resetAfterParse) {
                        finalIndex = startIndex
                    }

                    return data
                }
            }
            return NewsArticleRowParser(startIndex, resetAfterParse)
        }

        /**
         * Looks columns up by name, so it does not depend on column order or on extra columns in
         * the result. A missing key reads as null, which fails the hard casts for required fields.
         */
        override fun mapRowParser(): MapRowParser<NewsArticle> {
            class NewsArticleMapRowParser : MapRowParser<NewsArticle> {
                override fun parseRow(columns: Map<String, Any?>): NewsArticle {
                    val contentfulId = columns[Columns.ContentfulId.column] as String
                    val articleId = columns[Columns.ArticleId.column] as String
                    val page = columns[Columns.Page.column] as String
                    val column = columns[Columns.Column.column] as String
                    val headline = columns[Columns.Headline.column] as String
                    val subtitle = columns[Columns.Subtitle.column] as? String
                    val callout = columns[Columns.Callout.column] as? String
                    val titlesFullWidth = toBoolean(columns[Columns.TitlesFullWidth.column] as Long)
                    val dateF = DateConverter()
                    val date = dateF.toDate(columns[Columns.Date.column] as? String)!!
                    val sticky = toBoolean(columns[Columns.Sticky.column] as Long)
                    val byline = columns[Columns.Byline.column] as? String
                    val image1 = columns[Columns.Image1.column] as? String
                    val image2 = columns[Columns.Image2.column] as? String
                    val vimeoId = columns[Columns.VimeoId.column] as? String
                    val photoCaption = columns[Columns.PhotoCaption.column] as? String
                    val bodyHeadline = columns[Columns.BodyHeadline.column] as? String
                    val bodyText = columns[Columns.BodyText.column] as String
                    val showBodyText = toBoolean(columns[Columns.ShowBodyText.column] as Long)
                    val topTitleDivider = (columns[Columns.TopTitleDivider.column] as? Long)?.toInt()
                    val titleDivider = (columns[Columns.TitleDivider.column] as? Long)?.toInt()
                    val subtitleDivider = (columns[Columns.SubtitleDivider.column] as? Long)?.toInt()
                    val calloutDivider = (columns[Columns.CalloutDivider.column] as? Long)?.toInt()
                    val headlineText = columns[Columns.HeadlineText.column] as? String
                    val available = toBoolean(columns[Columns.Available.column] as Long)
                    val contrarianPageId = columns[Columns.ContrarianPageId.column] as? String
                    val excerpt = columns[Columns.Excerpt.column] as? String

                    return NewsArticle(contentfulId = contentfulId, articleId = articleId, page = page, column = column, headline = headline, subtitle = subtitle, callout = callout, titlesFullWidth = titlesFullWidth, date = date, sticky = sticky, byline = byline, image1 = image1, image2 = image2, vimeoId = vimeoId, photoCaption = photoCaption, bodyHeadline = bodyHeadline, bodyText = bodyText, showBodyText = showBodyText, topTitleDivider = topTitleDivider, titleDivider = titleDivider, subtitleDivider = subtitleDivider, calloutDivider = calloutDivider, headlineText = headlineText, available = available, contrarianPageId = contrarianPageId, excerpt = excerpt)
                }
            }
            return NewsArticleMapRowParser()
        }

        /**
         * Anko substitutes the {contentfulId} placeholder with the paired value. Only the News row
         * is removed, leaving VirtualNews and Asset rows untouched.
         */
        fun delete(database: SQLiteDatabase, contentfulId: String) {
            database.delete(TableName, "contentfulId = {contentfulId}", "contentfulId" to contentfulId)
        }

        /**
         * Anko's parseSingle throws unless exactly one row matches. Unlike the page queries, this
         * lookup ignores available, so hidden articles are returned too.
         */
        fun id(id: String) : NewsArticle {
            val db: NYDatabase = get()
            return db.use { val columnMapRowParser = NewsArticle.mapRowParser()
                val query = this.select(NewsArticle.TableName).whereSimple("contentfulId = ?", id)
                query.parseSingle(columnMapRowParser) }
        }

        /**
         * Only available rows are returned. Sticky rows come first (1 before 0), then the newest
         * date as compared on the stored strings, then column ascending, so "left" sorts before
         * "right".
         */
        fun articlesForPage(database: SQLiteDatabase, pageId: String) : List<NewsArticle> {
            val columnMapRowParser = mapRowParser()
            val query = database.select(TableName)
                    .whereSimple("contrarianPageId = ? AND available = 1", pageId)
                    .orderBy("sticky", SqlOrderDirection.DESC)
                    .orderBy("date", SqlOrderDirection.DESC)
                    .orderBy("column", SqlOrderDirection.ASC)

            return query.parseList(columnMapRowParser)
        }

        /**
         * Opens NYDatabase from Koin and runs the query inside db.use.
         */
        fun articlesForPage(pageId: String) : List<NewsArticle> {
            val db : NYDatabase = get()
            return db.use { articlesForPage(this, pageId) }
        }

        /**
         * This is the same query with a column filter added. Within its results, the final column
         * ordering never changes the order.
         */
        fun articlesForPageAndColumn(database: SQLiteDatabase, pageId: String, column: String) : List<NewsArticle> {
            val columnMapRowParser = mapRowParser()
            val query = database.select(TableName)
                    .whereSimple("contrarianPageId = ? AND column = ? AND available = 1", pageId, column)
                    .orderBy("sticky", SqlOrderDirection.DESC)
                    .orderBy("date", SqlOrderDirection.DESC)
                    .orderBy("column", SqlOrderDirection.ASC)

            return query.parseList(columnMapRowParser)
        }

        /**
         * Opens NYDatabase from Koin and runs the query inside db.use.
         */
        fun articlesForPageAndColumn(pageId: String, column: String) : List<NewsArticle> {
            val db : NYDatabase = get()
            return db.use { articlesForPageAndColumn(this, pageId, column) }
        }

        /**
         * These column names are shared by insert, mapRowParser and getFTS5. Adding a column means
         * updating this enum, fromJSON, insert, both row parsers (in table order for rowParser)
         * and the table schema together.
         */
        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            ArticleId("articleId"),
            Page("page"),
            Column("column"),
            Headline("headline"),
            Subtitle("subtitle"),
            Callout("callout"),
            TitlesFullWidth("titlesFullWidth"),
            Date("date"),
            Sticky("sticky"),
            Byline("byline"),
            Image1("image1"),
            Image2("image2"),
            VimeoId("vimeoId"),
            PhotoCaption("photoCaption"),
            BodyHeadline("bodyHeadline"),
            BodyText("bodyText"),
            ShowBodyText("showBodyText"),
            TopTitleDivider("topTitleDivider"),
            TitleDivider("titleDivider"),
            SubtitleDivider("subtitleDivider"),
            CalloutDivider("calloutDivider"),
            HeadlineText("headlineText"),
            Available("available"),
            ContrarianPageId("contrarianPageId"),
            Excerpt("excerpt");
        }
    }

    /**
     * Exposes the same table name as the companion for the ContentfulItem interface.
     */
    override val tableName: String
        get() = NewsArticle.TableName

    /**
     * Writes one News row. Booleans are stored through toInt and read back with toBoolean. The
     * date goes through the same DateConverter used by the parsers, and !! throws if it returns
     * null. insertOrThrow raises an exception on failure instead of returning -1, which is what
     * lets createAndInsert skip its asset inserts.
     */
    override fun insert(database: SQLiteDatabase): Long {
        val dateF = DateConverter()
        val date = dateF.toString(this.date)!!
        return database.insertOrThrow(NewsArticle.TableName,
                NewsArticle.Companion.Columns.ContentfulId.column to contentfulId,
                NewsArticle.Companion.Columns.ArticleId.column to articleId,
                NewsArticle.Companion.Columns.Page.column to this.page,
                NewsArticle.Companion.Columns.Column.column to this.column,
                NewsArticle.Companion.Columns.Headline.column to headline,
                NewsArticle.Companion.Columns.Subtitle.column to subtitle,
                NewsArticle.Companion.Columns.Callout.column to callout,
                NewsArticle.Companion.Columns.TitlesFullWidth.column to titlesFullWidth.toInt(),
                NewsArticle.Companion.Columns.Date.column to date,
                NewsArticle.Companion.Columns.Sticky.column to sticky.toInt(),
                NewsArticle.Companion.Columns.Byline.column to byline,
                NewsArticle.Companion.Columns.Image1.column to image1,
                NewsArticle.Companion.Columns.Image2.column to image2,
                NewsArticle.Companion.Columns.VimeoId.column to vimeoId,
                NewsArticle.Companion.Columns.PhotoCaption.column to photoCaption,
                NewsArticle.Companion.Columns.BodyHeadline.column to bodyHeadline,
                NewsArticle.Companion.Columns.BodyText.column to bodyText,
                NewsArticle.Companion.Columns.ShowBodyText.column to showBodyText.toInt(),
                NewsArticle.Companion.Columns.TopTitleDivider.column to topTitleDivider,
                NewsArticle.Companion.Columns.TitleDivider.column to titleDivider,
                NewsArticle.Companion.Columns.SubtitleDivider.column to subtitleDivider,
                NewsArticle.Companion.Columns.CalloutDivider.column to calloutDivider,
                NewsArticle.Companion.Columns.HeadlineText.column to headlineText,
                NewsArticle.Companion.Columns.Available.column to available.toInt(),
                NewsArticle.Companion.Columns.ContrarianPageId.column to contrarianPageId,
                NewsArticle.Companion.Columns.Excerpt.column to excerpt
        )
    }

    /**
     * If existInFTS4 reports contentfulId for "News", the VirtualNews row is updated in place.
     * Otherwise a row is inserted with CONFLICT_REPLACE, so a conflicting row is replaced rather
     * than raising an error.
     */
    fun insertFTS4(database: io.requery.android.database.sqlite.SQLiteDatabase) {
        if (database.existInFTS4("News", contentfulId)) {
            database.update("VirtualNews", getFTS5(), "contentfulId = ?", arrayOf(contentfulId))
        } else {
            database.insertWithOnConflict("VirtualNews", null, getFTS5(), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Builds the searchable subset: identifiers plus the text fields. Page, column, dates, flags,
     * dividers and image ids are left out. Each null optional field is stored as the literal "na",
     * so every column gets a text value.
     */
    fun getFTS5(): ContentValues {
        val values = ContentValues()
        values.put(NewsArticle.Companion.Columns.ContentfulId.column, contentfulId)
        values.put(NewsArticle.Companion.Columns.ArticleId.column, articleId)
        values.put(NewsArticle.Companion.Columns.Headline.column, headline)

        values.put(NewsArticle.Companion.Columns.Subtitle.column, subtitle ?: "na")
        values.put(NewsArticle.Companion.Columns.Callout.column, callout ?: "na")
        values.put(NewsArticle.Companion.Columns.Byline.column, byline ?: "na")
        values.put(NewsArticle.Companion.Columns.PhotoCaption.column, photoCaption ?: "na")
        values.put(NewsArticle.Companion.Columns.BodyHeadline.column, bodyHeadline ?: "na")
        values.put(NewsArticle.Companion.Columns.BodyText.column, bodyText)
        values.put(NewsArticle.Companion.Columns.HeadlineText.column, headlineText ?: "na")
        values.put(NewsArticle.Companion.Columns.Excerpt.column, excerpt ?: "na")
        return values
    }

    /**
     * Each constant's name equals its string, so name and column give the same text.
     */
    enum class ArticleColumn(val column: String) {
        left("left"),
        right("right");
    }

}
