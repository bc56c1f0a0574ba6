package com.evviren.nyarchives.playback

/**
 * Item that's based on NowPlaying
 */
data class PlayableSongOfTheDay(val playableSongData: NowPlaying)
