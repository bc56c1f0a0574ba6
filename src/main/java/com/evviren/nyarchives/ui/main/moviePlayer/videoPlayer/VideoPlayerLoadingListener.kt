/*
 * Hides the activity's loading wheel by calling loadingWheel(false) once the media player is
 * prepared.
 */
package com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer

import android.media.MediaPlayer

internal class VideoPlayerLoadingListener(
    private val activity: VideoPlayerActivity
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(player: MediaPlayer) {
        activity.loadingWheel(false)
    }
}
