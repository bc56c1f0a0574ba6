/*
 * Declares what a player backend offers: startup and shutdown, playlist and track loading, pause,
 * resume, seeking and bitrate control. Playback snapshots are pushed as CurrentInfo to
 * infoUpdater, which may be null.
 */
package com.evviren.nyarchives.playback

import com.evviren.nyarchives.playlist.Playlist

interface MusicPlayerProvider {
    var jwtToken: String
    var volume: Float
    var infoUpdater: ((CurrentInfo?) -> Unit)?

    fun startup()
    fun shutdown()
    fun loadTrack(track: Int)
    fun reloadCurrentTrack()
    fun noTracksLoaded() : Boolean
    /**
     * By default playback starts at index 0 and does not pause at the beginning.
     */
    fun play(playlist: Playlist, startingTrack : Int = 0, shouldPauseOnBeginning: Boolean = false)
    fun pause()
    fun resume()
    fun seekTo(position: Float)
    fun setCellularBitrate(bitrateMode: BitrateMode)
    fun setLiveBitrate(bitrateMode: BitrateMode)

    data class CurrentInfo(val index: Int, val status: PlaybackStatus, val state: PlayerState, val quality: Int, val bitrate: Int, val sampleRate: Int, val numberOfBits: Int, val playedSeconds: Int, val duration: Float, val position: Float)
}
