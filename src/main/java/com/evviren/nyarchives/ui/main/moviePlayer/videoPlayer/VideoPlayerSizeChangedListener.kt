/*
 * On each video size change, attaches the activity's media controller to its video view and
 * anchors the controller to that view. Both are read through the prepared listener's activity, and
 * either call is skipped when its receiver is null.
 */
package com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer

import android.media.MediaPlayer
import android.view.View
import android.widget.MediaController
import android.widget.VideoView

internal class VideoPlayerSizeChangedListener(
    private val preparedListener: VideoPlayerPreparedListener
) : MediaPlayer.OnVideoSizeChangedListener {

    override fun onVideoSizeChanged(
        player: MediaPlayer,
        width: Int,
        height: Int
    ) {
        preparedListener.activity.videoView?.setMediaController(
            preparedListener.activity.mediaController
        )
        preparedListener.activity.mediaController?.setAnchorView(
            preparedListener.activity.videoView
        )
    }
}
