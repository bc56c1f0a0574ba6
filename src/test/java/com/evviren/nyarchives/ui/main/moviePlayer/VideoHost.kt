package com.evviren.nyarchives.ui.main.moviePlayer

import android.app.Application
import android.media.MediaPlayer
import com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer.VideoPlayerActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * What a device does for the video player and Robolectric does not: it starts the video activity
 * that the app asked for, and the VideoView's media player plays its URL (Robolectric's media
 * player is told that the URL holds a video of this length), calling the view's listeners.
 */
object VideoHost {
    fun play(app: Application, millis: Int = 1000): VideoPlayerActivity? {
        val intent = shadowOf(app).peekNextStartedActivity()
            ?.takeIf { it.component?.className == VideoPlayerActivity::class.java.name } ?: return null
        shadowOf(app).nextStartedActivity
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(millis, 0) }
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val view = shadowOf(activity.videoView)
        MediaPlayer().apply {
            setDataSource(view.videoURIString)
            setOnCompletionListener(view.onCompletionListener)
            prepare()
            view.onPreparedListener.onPrepared(this)
            start()
        }
        return activity
    }
}
