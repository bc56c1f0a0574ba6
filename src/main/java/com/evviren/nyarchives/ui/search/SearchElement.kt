/*
 * SearchElement holds one search hit, read from a query row either by column position (rowParser)
 * or by column name (mapRowParser). Optional trailing fields are filled only when the row has 6 or
 * 9 columns. getImageId fills in a missing image on demand. For songs it uses the cover of the
 * first album linked to the track, and for news it uses the article's image2, with a default when
 * that is absent. The result is stored in imageAssetId, so SearchHolder skips the lookup on later
 * binds. The two JSON factory methods ignore their input and return an empty placeholder element.
 */
package com.evviren.nyarchives.ui.search

import android.database.sqlite.SQLiteDatabase
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.NewsArticle
import com.evviren.nyarchives.data.Track
import com.evviren.nyarchives.database.NYDatabase
import java.util.Date
import org.jetbrains.anko.db.MapRowParser
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class SearchElement(
    val type: String?, val contentfulId: String, val title: String?,
    var date: Date?, var description: String?,
    var imageAssetId: String? = null,
    var byLine: String? = null,
    var page: String? = null,
    var column: String? = null
) {

    // Looks up a cover image for this element, falls back to "NA" and caches the result in imageAssetId
    fun getImageId(): String {
        // Stays empty for any type other than Songs or News, so such elements always end up with
        // "NA".
        var image = ""
        // Resolved through the companion object, which is the KoinComponent in scope here.
        val database: NYDatabase = get()
        when (type) {
            // database.use runs the block with the database as receiver, which is the this passed
            // to the track lookup.
            Categories.Songs.column -> database.use {
                val album = Track.getAlbumsFromTrackId(this, contentfulId, true)
                image = if (!album.isNullOrEmpty()) {
                    // A matching album without a cover gives "", which becomes "NA" below rather
                    // than the song default.
                    album[0].coverImageId ?: ""
                } else {
                    DefaultImages.Songs.column
                }
            }
            Categories.News.column -> database.use {
                val newsArticle = NewsArticle.id(contentfulId)
                // A missing article and an empty image2 both select the default image.
                image = if (newsArticle?.image2.isNullOrEmpty()) {
                    DefaultImages.NYATC.column
                } else {
                    newsArticle?.image2 ?: ""
                }
            }
        }
        // Forcing a non-empty value means SearchHolder's isNullOrEmpty check sees a cached id and
        // does not query again.
        if (image.isEmpty()) {
            image = "NA"
        }
        imageAssetId = image
        return image
    }

    companion object : NYADataFactory<SearchElement>, KoinComponent {

        /**
         * Keys used by mapRowParser; Type and Description are capitalised while the others are
         * not, so map keys must match exactly.
         */
        enum class Columns(val column: String) {
            Type("Type"),
            ContentfulId("contentfulId"),
            Title("title"),
            Description("Description"),
            Date("date"),
            ImageUrl("imageAssetId"), ByLine("byLine"), Page("page"), Column("column")
        }

        /**
         * Reads consecutive columns starting at startIdx, and finalIndex advances once per column
         * read. finalRow reports where a following parser should continue when resetAfterParse is
         * false.
         */
        override fun rowParser(startIdx: Int, resetAfterParse: Boolean): NYRowParser<SearchElement> {
            return object : NYRowParser<SearchElement> {
                private var finalIndex = startIdx
                val startIndex: Int = startIdx
                override val finalRow: Int
                    get() = finalIndex
                /**
                 * The first five columns are always type, contentfulId, title, date and
                 * description, in that order; contentfulId is cast as non-null, so a null there
                 * throws.
                 */
                override fun parseRow(columns: Array<Any?>): SearchElement {
                    val dateConverter = DateConverter()

                    val searchElement = SearchElement(
                        columns[finalIndex++] as String?,
                        columns[finalIndex++] as String,
                        columns[finalIndex++] as String?,
                        dateConverter.toDate(columns[finalIndex++] as String?),
                        columns[finalIndex++] as String?
                    )

                    // the number of trailing columns depends on the query
                    when(columns.size) {
                        // Size counts the whole row. With startIdx 0, a 6-column row reads indices
                        // 0 to 5, the last being imageAssetId; any size other than 6 or 9 leaves
                        // the trailing fields null.
                        6 -> {
                            searchElement.imageAssetId = columns[finalIndex++] as String?
                        }
                        9 -> {
                            searchElement.imageAssetId = columns[finalIndex++] as String?
                            searchElement.byLine = columns[finalIndex++] as String?
                            searchElement.page = columns[finalIndex++] as String?
                            searchElement.column = columns[finalIndex++] as String?
                        }
                    }

                    // Returning to startIdx lets the same parser object read the next row from the
                    // same offset.
                    if(resetAfterParse)
                        finalIndex = startIdx

                    return searchElement
                }
            }
        }

        override fun mapRowParser(): MapRowParser<SearchElement> {
            return object : MapRowParser<SearchElement> {
                override fun parseRow(columns: Map<String, Any?>): SearchElement {
                    val dateConverter = DateConverter()
                    // Unlike the positional parser, type, title and date must be present here, and
                    // an unparsable date throws because of the !! on toDate.
                    val searchElement = SearchElement(
                        columns[Columns.Type.column] as String,
                        columns[Columns.ContentfulId.column] as String,
                        columns[Columns.Title.column] as String,
                        dateConverter.toDate(columns[Columns.Date.column] as String)!!,
                        columns[Columns.Description.column] as String?
                    )
                    // the number of trailing columns depends on the query
                    when(columns.size) {
                        // Here the size is the number of map entries, so 6 or 9 named columns
                        // select the same trailing fields.
                        6 -> {
                            searchElement.imageAssetId = columns[Columns.ImageUrl.column] as String?
                        }
                        9 -> {
                            searchElement.imageAssetId = columns[Columns.ImageUrl.column] as String?
                            searchElement.byLine = columns[Columns.ByLine.column] as String?
                            searchElement.page = columns[Columns.Page.column] as String?
                            searchElement.column = columns[Columns.Column.column] as String?
                        }
                    }

                    return searchElement
                }
            }
        }

        /**
         * Nothing is inserted; the result has empty strings and the current date.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): SearchElement {
            return SearchElement("", "", "", Date(), "")
        }

        override fun fromJSON(json: JsonObject): SearchElement {
            return SearchElement("", "", "", Date(), "")
        }
    }


}
