/*
 * Once the media player is prepared, registers a size-change listener that reaches the activity
 * through this listener's public activity property.
 */
package com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer

import android.media.MediaPlayer
import android.os.Bundle

internal class VideoPlayerPreparedListener(
    val activity: VideoPlayerActivity,
    val savedInstanceState: Bundle?
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(player: MediaPlayer) {
        player.setOnVideoSizeChangedListener(
            VideoPlayerSizeChangedListener(this)
        )
    }
}
