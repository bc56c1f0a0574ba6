/*
 * Bundles an album entry, an optional artist and its tracks with lyrics.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.data.Artist
import com.evviren.nyarchives.data.TrackAndLyrics

data class AlbumDetails(val albumEntry: AlbumEntry, val artist: Artist?, val tracksAndLyrics: List<TrackAndLyrics>)
