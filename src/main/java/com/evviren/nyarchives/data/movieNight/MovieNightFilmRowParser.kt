/*
 * Rebuilds a MovieNightFilm from an array of column values by position, reading twenty consecutive
 * values starting at finalRow. The read order must match the Columns enum order. finalRow advances
 * by twenty on each parse, so with resetOnFinish false the next call reads the following block,
 * while with it true the index returns to firstIndex after each row.
 */
package com.evviren.nyarchives.data.movieNight

import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.helpers.toBoolean

/**
 * The companion's rowParser passes its start index as both firstIndex and startIndex, and its
 * reset flag as both resetOnFinish and resetAfterParse.
 */
class MovieNightFilmRowParser(

    private val resetOnFinish: Boolean,

    /**
     * The column index to begin a read operation with
     */
    private val firstIndex: Int,
    var startIndex: Int,
    var resetAfterParse: Boolean

): NYRowParser<MovieNightFilm> {

    override fun parseRow(columns: Array<Any?>): MovieNightFilm {

        // Each read advances finalRow, so these lines must stay in Columns order. Hard casts and
        // the liveDate unwrap throw on null values, just as in the map parser.
        val contentfulId = columns[finalRow++] as String
        val title = columns[finalRow++] as String
        val director = columns[finalRow++] as? String
        val duration = columns[finalRow++] as? String
        val vimeoId = columns[finalRow++] as? String
        val liveDate = DateConverter().toDate(columns[finalRow++] as String)!!
        val dateText = columns[finalRow++] as? String
        val filmId = columns[finalRow++] as? String
        val isLive = (columns[finalRow++] as Long).toBoolean()
        val requiresSubscription = (columns[finalRow++] as Long).toBoolean()
        val message = columns[finalRow++] as? String
        val prePoster = columns[finalRow++] as? String
        val postPoster = columns[finalRow++] as? String
        // A missing isLiveStream value defaults to false, but its slot is still consumed so later
        // columns stay aligned.
        val isLiveStream = (columns[finalRow++] as? Long?)?.toBoolean() ?: false
        val liveStreamingExpireDate = DateConverter().toDate(columns[finalRow++] as? String)
        val liveStreamURL = columns[finalRow++] as? String
        val description = columns[finalRow++] as? String
        val categoryId = columns[finalRow++] as? String
        val simplifiedTitle = columns[finalRow++] as? String
        val subCategoryId = columns[finalRow++] as? String

        val film = MovieNightFilm(
            contentfulId,
            title,
            director,
            duration,
            vimeoId,
            liveDate,
            dateText,
            filmId,
            isLive,
            requiresSubscription,
            message,
            prePoster,
            postPoster,
            isLiveStream,
            liveStreamingExpireDate,
            liveStreamURL,
            description,
            categoryId,
            simplifiedTitle,
            subCategoryId
        )
        // Without a reset, finalRow stays past the last read column. For example, with firstIndex
        // 0 it is 20 after one parse.
        if ( resetOnFinish ) {
            finalRow = firstIndex
        }
        return film
    }

    /**
     * Starts at firstIndex and can be changed only by parseRow.
     */
    override var finalRow = firstIndex
        private set
}
