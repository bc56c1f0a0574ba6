/*
 * Rebuilds a MovieNightFilm from a cursor row given as a map of column name to value, as used by
 * the table queries in the companion. Keys come from the Columns enum, so column order in the
 * result does not matter.
 */
package com.evviren.nyarchives.data.movieNight

import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.helpers.toBoolean
import org.jetbrains.anko.db.MapRowParser

class MovieNightFilmMapRowParser: MapRowParser<MovieNightFilm> {
    override fun parseRow(columns: Map<String, Any?>): MovieNightFilm {
        // contentfulId, title, liveDate, isLive and requiresSubscription use hard casts, so a null
        // or differently typed value throws. Every other column uses as? and becomes null when
        // missing or of another type.
        val contentfulId = columns[MovieNightFilm.Companion.Columns.ContentfulId.column] as String
        val title = columns[MovieNightFilm.Companion.Columns.Title.column] as String
        val director = columns[MovieNightFilm.Companion.Columns.Director.column] as? String
        val duration = columns[MovieNightFilm.Companion.Columns.Duration.column] as? String
        val vimeoId = columns[MovieNightFilm.Companion.Columns.VimeoId.column] as? String
        // Dates are stored as text by insert and converted back here, and a null result for
        // liveDate throws.
        val liveDate = DateConverter().toDate(columns[MovieNightFilm.Companion.Columns.LiveDate.column] as String)!!
        val dateText = columns[MovieNightFilm.Companion.Columns.DateText.column] as? String
        val filmId = columns[MovieNightFilm.Companion.Columns.FilmId.column] as? String
        // Flags come back from SQLite as Long values and are turned back into Booleans.
        val isLive = (columns[MovieNightFilm.Companion.Columns.IsLive.column] as Long).toBoolean()
        val requiresSubscription = (columns[MovieNightFilm.Companion.Columns.RequiresSubscription.column] as Long).toBoolean()
        val message = columns[MovieNightFilm.Companion.Columns.Message.column] as? String
        val prePoster = columns[MovieNightFilm.Companion.Columns.PrePoster.column] as? String
        val postPoster = columns[MovieNightFilm.Companion.Columns.PostPoster.column] as? String
        // Unlike the other flags, a missing or null isLiveStream value defaults to false instead
        // of throwing.
        val isLiveStream = (columns[MovieNightFilm.Companion.Columns.IsLiveStream.column] as? Long?)?.toBoolean() ?: false
        val liveStreamingExpireDate = DateConverter().toDate(columns[MovieNightFilm.Companion.Columns.LiveStreamingExpireDate.column] as? String)
        val liveStreamURL = columns[MovieNightFilm.Companion.Columns.LiveStreamURL.column] as? String
        val description = columns[MovieNightFilm.Companion.Columns.Description.column] as? String
        val categoryId = columns[MovieNightFilm.Companion.Columns.CategoryId.column] as? String
        val simplifiedTitle = columns[MovieNightFilm.Companion.Columns.SimplifiedTitle.column] as? String
        val subCategoryId = columns[MovieNightFilm.Companion.Columns.SubCategoryId.column] as? String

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

        return film
    }
}
