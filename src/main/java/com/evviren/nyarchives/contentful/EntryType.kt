/*
 * Maps the Contentful content-type id of an entry to a fixed set of types, with Unknown as the
 * fallback when the id has no match.
 */
package com.evviren.nyarchives.contentful

import com.beust.klaxon.JsonObject

enum class EntryType(val value: String?) {
    Album("album"),
    Film("film"),
    NewsArticle("newsArticle"),
    LeftSideIcons("leftSideIcons"),
    PostIt("postIt"),
    Tracks("tracks"),
    Artist("artist"),
    MovieNightFilmCategory("movieFilmCategory"),
    MovieNightFilm("movieNightFilm"),
    Lyrics("lyrics"),
    Book("book"),
    BoxSet("boxSet"),
    ContrarianPage("contrarianPage"),
    ExtraVideoAudio("extraVideoaudio"),
    Page("page"),
    Chart("topChart"),
    Plan("plan"),
    PlanBenefit("planBenefit"),
    Playlist("playlist"),
    MovieNightFilmSubCategory("movieNightFilmSubCategory"),

    Unknown(null);

    companion object {
        /**
         * first throws NoSuchElementException when no constant matches; a null id matches Unknown,
         * whose value is null.
         */
        fun find(findValue: String?): EntryType = values().first { it.value == findValue }

        /**
         * dropLast(1) leaves out Unknown only while Unknown stays the final constant.
         */
        val trackedItems: List<EntryType> = values().dropLast(1).toList()

        fun extract(json: JsonObject) : EntryType {
            // Reads sys.contentType.sys.id; a missing level gives null, which maps to Unknown.
            val value = json.obj("sys")?.obj("contentType")?.obj("sys")?.string("id")

            return try {
                find(value)
            } catch (exception: Exception) {
                Unknown
            }
        }
    }
}
