/*
 * Builds a read-only playlist from individual track entries, each with its own album and cover
 * asset, so one playlist may mix albums. trackData is built once in init, and every lookup reads
 * that list. Artists resolve through artistMap by the track's contentfulId, and a fixed default
 * name is used when there is no match.
 */
package com.evviren.nyarchives.playlist

import com.evviren.nyarchives.data.Artist
import com.evviren.nyarchives.data.TrackPlaylistEntry
import java.net.URL

class TrackPlaylist(
    override val title: String,
    val entries: List<TrackPlaylistEntry>,
    val artistMap: Map<String, Artist>
) : Playlist {

    /**
     * Its empty initializer runs before the init block below, which must stay after it or the
     * built list would be overwritten.
     */
    override var trackData: List<TrackData> = listOf()
        private set

    init {
        trackData = buildTrackDataList()
    }

    override fun track(number: Int): TrackData? {
        // With three rows, number 3 or higher gives null, and so does any number when the list is
        // empty.
        return if (trackData.isNotEmpty() && trackData.size > number)
            trackData[number]
        else
            null
    }

    override fun track(pritatecId: String): TrackData? {
        return trackData.find { it.pritatecId == pritatecId }
    }

    /**
     * Returns the first matching position, or -1. Entries with a null pritatecId never match.
     */
    override fun indexForTrack(pritatecId: String): Int {
        trackData.forEachIndexed { index, data ->
            if (data.pritatecId == pritatecId)
                // This non-local return exits indexForTrack, because forEachIndexed is inline.
                return index
        }
        return -1
    }
    override val readonly: Boolean
        get() = true

    /**
     * Uses the entry count, which equals the number of rows since buildTrackDataList adds exactly
     * one per entry.
     */
    override val count: Int
        get() = entries.size

    private fun buildTrackDataList(): List<TrackData> {
        val playlist = mutableListOf<TrackData>()
        // Album title, id and image come from each entry rather than a shared album. free is true
        // when the track or its album is flagged.
        entries.forEachIndexed { index, entry ->
            val contentfulId = entry.track.contentfulId

            val trackData = TrackData(
                artist = artistMap[contentfulId]?.name ?: "Neil Young",
                trackTitle = entry.track.title,
                albumTitle = entry.album.title,
                trackNumber = index,
                imageURL = URL(entry.asset.url),
                albumId = entry.album.albumId,
                trackId = entry.track.trackId,
                trackContenfulId = entry.track.contentfulId,
                pritatecId = entry.track.pritatec,
                free = entry.track.free || entry.album.free
            )
            playlist.add(trackData)
        }
        return playlist
    }
}
