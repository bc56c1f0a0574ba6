/*
 * Holds one preference key string per search category, matching the Categories entries by name.
 */
package com.evviren.nyarchives.ui.search

enum class PreferenceKeys(val key: String) {
    Songs("kSongPosition"),
    News("kSearchNewsPosition"),
    Albums("kSearchAlbumPosition"),
    Films("kSearchFilmPosition"),
    Books("kSearchBookPosition"),
    Playlists("kSearchPlaylistPosition")
}
