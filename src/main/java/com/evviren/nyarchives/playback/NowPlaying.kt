/*
 * Holds the current track with its playlist title, its index and an optional duration in seconds.
 */
package com.evviren.nyarchives.playback

import com.evviren.nyarchives.playlist.TrackData

data class NowPlaying(val playlistTitle: String,
                      val index: Int,
                      val track: TrackData,
                      val duration: Int?)
