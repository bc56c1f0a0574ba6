/*
 * Two-value status that tells playing apart from paused playback.
 */
package com.evviren.nyarchives.playback

enum class PlaybackStatus {
    Playing, Paused
}
