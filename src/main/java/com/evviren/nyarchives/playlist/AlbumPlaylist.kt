/*
 * Turns one album's tracks into a read-only playlist of TrackData rows. The rows are built once at
 * construction and then looked up by position or by pritatecId. Each Track is combined with the
 * album's title, cover URL, id and free flag, and its artist is resolved through the map keyed by
 * contentfulId.
 */
package com.evviren.nyarchives.playlist

import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.data.Artist
import com.evviren.nyarchives.data.Track
import java.net.URL

class AlbumPlaylist(
    val album: AlbumEntry,
    private val tracks: List<Track>,
    private val trackIDToArtistMap: Map<String, Artist>
) : Playlist {

    override val count: Int
        get() = trackData.size

    override fun track(number: Int): TrackData? {
        // The check uses tracks.size, which equals trackData.size because one row is built per
        // track, so a number at or past the end gives null.
        return if (number < tracks.size)
            trackData[number]
        else
            null
    }

    /**
     * Returns the first matching position, or -1. Entries whose pritatecId is null never match.
     */
    override fun indexForTrack(pritatecId: String): Int {
        trackData.forEachIndexed { index, data ->
            if (data.pritatecId == pritatecId)
                // Because forEachIndexed is inline, this return exits indexForTrack itself.
                return index
        }
        return -1
    }

    override fun track(pritatecId: String): TrackData? {
        return trackData.find { it.pritatecId == pritatecId }
    }

    override val title: String
        get() = album.album.title

    override val readonly: Boolean
        get() = true

    /**
     * The empty initializer runs before the init block below, so that block must stay after this
     * declaration or the built list would be replaced by an empty one.
     */
    override var trackData: List<TrackData>  = listOf()
        private set

    init {
        trackData = buildTrackDataList()
    }

    private fun buildTrackDataList(): List<TrackData> {
        val playlist = mutableListOf<TrackData>()
        // trackNumber is the zero-based position, every row shares the album cover URL, and an
        // unparsable URL makes construction throw. For example, a non-free track on a free album
        // yields free = true.
        tracks.forEachIndexed { index, track ->
            val trackData = TrackData(
                artist = trackIDToArtistMap[track.contentfulId]?.name ?: "Neil Young",
                trackTitle = track.title,
                albumTitle = album.album.title,
                trackNumber = index,
                imageURL = URL(album.asset.url),
                albumId = album.album.albumId,
                trackContenfulId = track.contentfulId,
                trackId = track.trackId,
                pritatecId = track.pritatec,
                free = track.free || album.album.free
            )

            playlist.add(trackData)
        }
        return playlist
    }
}
