package com.evviren.nyarchives.playlist

interface Playlist {

    /**
     * Returns null when number is past the end.
     */
    fun track(number: Int): TrackData?
    val count: Int
    /**
     * Returns -1 when no track has this pritatecId.
     */
    fun indexForTrack(pritatecId: String): Int
    fun track(pritatecId: String): TrackData?

    val title: String
    val readonly: Boolean

    val trackData: List<TrackData>
}
