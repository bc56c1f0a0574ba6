/*
 * Value holder for a player's paused flag, position and path.
 */
package com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer

data class VideoPlayerState(
    val isPaused: Boolean,
    val position: Int,
    val path: String
)
