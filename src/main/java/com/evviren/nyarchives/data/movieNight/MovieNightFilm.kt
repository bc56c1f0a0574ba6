/*
 * Models one movie-night film entry: it is built from a localized content-entry JSON object,
 * stored as one SQLite row, and read back into the same data class. On import, createAndInsert
 * calls fromJSON, derives simplifiedTitle from the title, writes the row through insert, and also
 * stores a video thumbnail Asset keyed by the vimeoId. The computed properties turn liveDate, the
 * live-stream flags and the poster ids into schedule state, display strings and a MovieToPlay for
 * the player. Lookups get NYDatabase through Koin and decode rows with the name-based
 * MovieNightFilmMapRowParser.
 */
package com.evviren.nyarchives.data.movieNight

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.NYADataFactory
import com.evviren.nyarchives.data.NYRowParser
import com.evviren.nyarchives.data.helpers.extractId
import com.evviren.nyarchives.data.helpers.toLong
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.extensions.addDays
import com.evviren.nyarchives.extensions.localString
import com.evviren.nyarchives.ui.main.hearseTheater.HearseTheaterModel.PosterType
import com.evviren.nyarchives.ui.main.moviePlayer.MovieKind
import com.evviren.nyarchives.ui.main.moviePlayer.MovieToPlay
import java.util.Date
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Every property is a var, so createAndInsert can replace simplifiedTitle after parsing. Only
 * contentfulId, title, liveDate and the three Boolean flags are non-null.
 */
data class MovieNightFilm (
    override var contentfulId: String,
    var title: String,
    var director: String?,
    var duration: String?,
    var vimeoId: String?,
    var liveDate: Date,
    var dateText: String?,
    var filmId: String?,
    var isLive: Boolean,
    var requiresSubscription: Boolean,
    var message: String?,
    var prePoster: String?,
    var postPoster: String?,
    var isLiveStream: Boolean,
    var liveStreamingExpireDate: Date?,
    var liveStreamURL: String?,
    var description: String?,
    var categoryId: String?,
    var simplifiedTitle: String?,
    var subCategoryId: String?
): ContentfulItem {

    override val tableName: String
       get() = TableName

    /**
     * Pattern shared by availableUntilString and availableDateString. availableDate uses its own
     * pattern, which puts the date before the time.
     */
    private val dateFormat: String
        get() = "h:mma, MMMM dd, yyyy"

    /**
     * Writes one row under the Columns names and returns the new row id. insertOrThrow throws
     * instead of returning -1 when SQLite rejects the row. liveDate is force-unwrapped after
     * conversion, while a null liveStreamingExpireDate is stored as null. Booleans go in as Long,
     * which both row parsers cast back from.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(
            TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.Title.column to title,
            Columns.Director.column to director,
            Columns.Duration.column to duration,
            Columns.VimeoId.column to vimeoId,
            Columns.LiveDate.column to DateConverter().toString(liveDate)!!,
            Columns.DateText.column to dateText,
            Columns.FilmId.column to filmId,
            Columns.IsLive.column to isLive.toLong(),
            Columns.RequiresSubscription.column to requiresSubscription.toLong(),
            Columns.Message.column to message,
            Columns.PrePoster.column to prePoster,
            Columns.PostPoster.column to postPoster,
            Columns.IsLiveStream.column to isLiveStream.toLong(),
            Columns.LiveStreamingExpireDate.column to DateConverter().toString(liveStreamingExpireDate),
            Columns.LiveStreamURL.column to liveStreamURL,
            Columns.Description.column to description,
            Columns.CategoryId.column to categoryId,
            Columns.SimplifiedTitle.column to simplifiedTitle,
            Columns.SubCategoryId.column to subCategoryId
        )
    }

    /**
     * By default a film expires one day after liveDate. For example, a film going live at 8pm on
     * the 3rd expires at 8pm on the 4th.
     */
    val expirationDate: Date
        get() {
            var date = liveDate.addDays(1)
            // Only a live stream with an explicit liveStreamingExpireDate overrides the one-day
            // default. A live stream without one still uses liveDate plus one day.
            if ( this.isLiveStream ) {
                liveStreamingExpireDate?.let {
                    date = it
                }
            }
            return date
        }

    /**
     * True only before liveDate and only for films that are linked to a category.
     */
    val isActive: Boolean
        get() = Date() < this.liveDate && this.categoryId != null

    /**
     * Only live streams can report expired, so on-demand films stay false here even after
     * expirationDate.
     */
    val isExpired: Boolean
        get() = Date() > this.expirationDate && this.isLiveStream

    /**
     * Null when duration is missing; otherwise the raw value is prefixed, so "95 min" becomes
     * "Running time: 95 min".
     */
    val runningTime: String?
        get() = this.duration?.let {
            "Running time: $it"
        } ?: kotlin.run { null }

    val directedBy: String?
        get() = this.director?.let {
            "Directed by $it"
        } ?: kotlin.run { null }

    /**
     * capitalize only upper-cases the first character of the formatted string.
     */
    val availableDate: String
        get() = this.liveDate.localString("MMMM dd, yyyy h:mma").capitalize()

    /**
     * Null for live films. Otherwise it shows liveDate plus one day, which matches expirationDate
     * for films that are not live streams.
     */
    val availableUntilString: String?
        get() {
            var str: String? = null
            if ( !isLive ) {
                str = "Available until: ${ this.liveDate.addDays(1).localString(dateFormat) }"
            }
            return str
        }

    val availableDateString: String
        get() = "Available starting: ${ liveDate.localString(dateFormat) }"

    val isFree: Boolean
        get() = !this.requiresSubscription

    /**
     * showInSchedule and isAvailableToPlay are exact complements that flip at liveDate.
     */
    val showInSchedule: Boolean
        get() = Date() < this.liveDate

    val isAvailableToPlay: Boolean
        get() = !this.showInSchedule


    /**
     * Builds a new map on each access. Ids that Asset.withContentfulId cannot resolve are skipped,
     * so the map can be empty.
     */
    val obtainPostersMap: Map<PosterType, Asset>
        get() {
            var map = mutableMapOf<PosterType, Asset>()
            if ( this.isLiveStream ) {
                // Add pre/post posters
                this.prePoster?.let {
                    Asset.withContentfulId(it)?.let {
                        map.put(PosterType.PrePoster, it)
                    }
                }
                this.postPoster?.let {
                    Asset.withContentfulId(it)?.let {
                        map.put(PosterType.PostPoster, it)
                    }
                }
            } else {
                // vimeo asset
                this.vimeoId?.let {
                    // For on-demand films the vimeoId is also the id of the thumbnail Asset that
                    // createAndInsert stores, so it fills the PrePoster slot and PostPoster stays
                    // absent.
                    Asset.withContentfulId(it)?.let {
                        map.put(PosterType.PrePoster, it)
                    }
                }
            }
            return map.toMap()
        }

    val movieToPlay: MovieToPlay
        get() {
            // Any film not flagged as a live stream and lacking a vimeoId also falls back to
            // MovieKind.LiveSteam.
            val movieKind = if ( this.isLiveStream ) MovieKind.LiveSteam else
                if ( this.vimeoId != null ) MovieKind.OnDemand else MovieKind.LiveSteam
            return MovieToPlay (
                this.vimeoId,
                this.liveStreamURL,
                this.obtainPostersMap[PosterType.PrePoster],
                this.obtainPostersMap[PosterType.PostPoster],
                movieKind
            )
        }

    /**
     * Acts as the factory the data layer uses to build films from JSON or cursor rows, and holds
     * the table queries. KoinComponent supplies get<NYDatabase>().
     */
    companion object: NYADataFactory<MovieNightFilm>, KoinComponent {
        const val TableName = "MovieNightFilm"

        /**
         * MovieNightFilmRowParser reads values by position in this same order, so a reorder here
         * must be mirrored there.
         */
        enum class Columns (val column: String) {
            ContentfulId("contentfulId"),
            Title("title"),
            Director("director"),
            Duration("duration"),
            VimeoId("vimeoId"),
            LiveDate("liveDate"),
            DateText("dateText"),
            FilmId("filmId"),
            IsLive("isLive"),
            RequiresSubscription("requiresSubscription"),
            Message("message"),
            PrePoster("prePoster"),
            PostPoster("postPoster"),
            IsLiveStream("isLiveStream"),
            LiveStreamingExpireDate("liveStreamingExpireDate"),
            LiveStreamURL("liveStreamURL"),
            Description("description"),
            CategoryId("categoryId"),
            SimplifiedTitle("simplifiedTitle"),
            /**
             * The stored column name differs from the property name, and both parsers look it up
             * through this entry.
             */
            SubCategoryId("movieNightFilmSubCategory")
        }

        /**
         * The same pair of values fills both the fields the parser uses and its public startIndex
         * and resetAfterParse.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<MovieNightFilm> =
            MovieNightFilmRowParser(
                resetAfterParse,
                startIndex,
                startIndex,
                resetAfterParse
            )

        override fun mapRowParser(): MapRowParser<MovieNightFilm> = MovieNightFilmMapRowParser()

        /**
         * The sys and fields objects, sys.id, title, liveDate and requiresSubscription are
         * mandatory, and a missing one throws a NullPointerException. Every other field may be
         * absent. Each value is read from its "en-US" locale entry.
         */
        override fun fromJSON(json: JsonObject): MovieNightFilm {
            val fields = json.obj("fields")!!
            val sysData = json.obj("sys")!!

            val id = sysData.string("id")!!
            val title = fields.obj("title")?.string("en-US")!!
            val director = fields.obj("director")?.string("en-US")
            val duration = fields.obj("time")?.string("en-US")
            val vimeoId = fields.obj("videoID")?.string("en-US")

            val liveDate = DateConverter().toDate(fields.obj("liveDate")?.string("en-US"))!!
            val dateText = fields.obj("dateText")?.string("en-US")
            // Linked entries arrive as objects, and extractId pulls the referenced id out of them,
            // or gives null when there is no link.
            val filmId = extractId(fields.obj("film")?.obj("en-US"))
            // The live and isLiveStreaming flags default to false when absent, unlike
            // requiresSubscription, which must be present.
            val isLive = fields.obj("live")?.boolean("en-US") ?: false
            val requiresSubscription = fields.obj("requiresSubscription")?.boolean("en-US")!!
            val message = fields.obj("message")?.string("en-US")
            val prePoster = extractId(fields.obj("liveStreamingPrePoster")?.obj("en-US"))
            val postPoster = extractId(fields.obj("liveStreamingPostPoster")?.obj("en-US"))
            val isLiveStream = fields.obj("isLiveStreaming")?.boolean("en-US") ?: false
            val liveStreamingExpireDate = DateConverter().toDate(fields.obj("liveStreamingExpireDate")?.string("en-US"))
            val liveStreamURL = fields.obj("liveStreamingUrlPrimary")?.string("en-US")
            val description = fields.obj("description")?.string("en-US")
            val categoryId = extractId(fields.obj("movieNightFilmCategory")?.obj("en-US"))
            val simplifiedTitle = fields.obj("simplifiedTitle")?.string("en-US")
            val subCategoryId = extractId(fields.obj("subcategory")?.obj("en-US"))

            return MovieNightFilm(
                id,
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
        }

        /**
         * Any failure, from JSON parsing or either insert, is logged and rethrown, so callers
         * still see the exception.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): MovieNightFilm {
            try {
                val item = fromJSON(json)
                // Any simplifiedTitle from the JSON is replaced by the slug of the title before
                // the row is written.
                item.simplifiedTitle = formatSimplifiedTitle(item.title)
                item.insert(database)

                // Stores a thumbnail Asset under the vimeoId, so obtainPostersMap can later
                // resolve it with Asset.withContentfulId.
                item.vimeoId?.let {
                    Asset(
                        it,
                        "",
                        Asset.VideoThumbType,
                        0,
                        16,
                        9
                    ).insert(database)
                }
                Log.d("Parsing", "Movie  inserted")

                return item

            } catch (exp: Exception) {
                Log.d("Parsing", "Failed to insert Movie  ${exp.localizedMessage ?: ""}")
                throw exp
            }
        }

        /**
         * Removes the rows whose contentfulId matches, with the id bound through Anko's {itemId}
         * placeholder.
         */
        fun delete(database: SQLiteDatabase, contentfulId: String) {

            database.delete(
                TableName,
                "${Columns.ContentfulId.column} = {itemId}",
                "itemId" to contentfulId
            )
        }

        /**
         * Returns every stored film, newest liveDate first. use opens and closes access around the
         * query.
         */
        fun onOrAfterDate(date: Date): List<MovieNightFilm>
            = this.get<NYDatabase>().use {
                select(
                        MovieNightFilm.TableName
                    ).orderBy(
                        Columns.LiveDate.column,
                        SqlOrderDirection.DESC
                    ).parseList(
                        MovieNightFilm.mapRowParser()
                    )
            }

        /**
         * parseOpt gives null when no row matches and throws if more than one row matches.
         */
        fun withId(contenfulId: String): MovieNightFilm? {
            return this.get<NYDatabase>().use {
                select(
                        MovieNightFilm.TableName
                    ).whereArgs("${Columns.ContentfulId.column} == {contenfulId}", "contenfulId" to contenfulId)
                    .parseOpt(MovieNightFilm.mapRowParser())
            }
        }

        /**
         * Looks up a film by the slug that formatSimplifiedTitle produces, so callers should pass
         * a value in that form.
         */
        fun withSimplifiedTitle(simplifiedTitle: String): MovieNightFilm? {
            return this.get<NYDatabase>().use {
                select(
                        MovieNightFilm.TableName
                    ).whereArgs("${Columns.SimplifiedTitle.column} == {simplifiedTitle}", "simplifiedTitle" to simplifiedTitle)
                    .parseOpt(MovieNightFilm.mapRowParser())
            }
        }

        /**
         * Lower-cases the title, drops everything except ASCII letters, digits and spaces,
         * collapses runs of 2 to 4 spaces into one, then turns spaces into hyphens. For example,
         * "The Night  of 1985!" becomes "the-night-of-1985". Longer runs shrink only in part, so 5
         * spaces end up as 2 hyphens.
         */
        fun formatSimplifiedTitle(title: String): String {
            return "[^a-zA-Z0-9 ]"
                .toRegex()
                .replace(title.toLowerCase(), "")
                .replace("[ ]{2,4}".toRegex(), " ")
                .replace(" ", "-")
        }

    }
}
