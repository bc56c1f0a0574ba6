/*
 * Holds one playback quality setting with its bitrate, sample rate and bit depth.
 */
package com.evviren.nyarchives.playback

data class PlaybackQuality(val quality: Int, val bitrate: Int, val sampleRate: Int, val numberBits: Int)
