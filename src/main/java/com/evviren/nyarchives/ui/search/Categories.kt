/*
 * Maps each search category to the string held in its column property.
 */
package com.evviren.nyarchives.ui.search

enum class Categories(val column: String) {
    Songs("Track"),
    News("News"),
    Albums("Album"),
    Films("Film"),
    Books("Book"),
    Playlists("Playlist")
}
