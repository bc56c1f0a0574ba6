package com.evviren.nyarchives.ui.main.frontPage

import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playlist.Playlist

/**
 * A function that sets the given playlist as the player's stand-by track.
 */
class StandByTrackSetter(private val player: MusicPlayer) : (Playlist) -> Unit {
    /**
     * Hands each playlist it receives straight to the player as the stand-by track.
     */
    override fun invoke(playlist: Playlist) {
        player.setStandByTrack(playlist)
    }
}
