/*
 * Immutable snapshot of playback position, duration, quality, bitrate and player state.
 */
package com.evviren.nyarchives.playback

data class PlaybackState(val index: Int, val playedSeconds: Int, val durationSeconds: Int, val quality: Int, val bitrate: Float, val playerState: PlayerState)
