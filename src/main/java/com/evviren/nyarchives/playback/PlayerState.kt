/*
 * Player states, from Ready and Buffering to LivePlay, CachePlay and Paused.
 */
package com.evviren.nyarchives.playback

enum class PlayerState {
    Ready, Buffering, LivePlay, CachePlay, Paused
}
