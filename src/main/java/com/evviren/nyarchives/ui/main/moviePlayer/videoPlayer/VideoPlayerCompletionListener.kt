/*
 * When video playback completes, resumes the activity's player if its resumeAudio flag is set,
 * then always finishes the activity.
 */
package com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer

import android.media.MediaPlayer
import android.os.Bundle

internal class VideoPlayerCompletionListener(
    private val activity: VideoPlayerActivity,
    private val savedInstanceState: Bundle?
) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(player: MediaPlayer) {
        if (activity.resumeAudio) {
            activity.player.resume()
        }
        activity.finish()
    }
}
