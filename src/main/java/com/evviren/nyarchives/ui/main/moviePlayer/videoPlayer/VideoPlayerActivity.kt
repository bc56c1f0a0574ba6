package com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.MusicPlayer

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Plays the video at the URL given under [URLKey] full screen, with the system's media controls.
 * Music that was playing pauses for the video and resumes when it ends.
 */
class VideoPlayerActivity : AppCompatActivity(), KoinComponent {

    companion object {
        const val URLKey = "URLKey"
    }

    val player: MusicPlayer = get()
    var resumeAudio = false
    var videoView: VideoView? = null
    var mediaController: MediaController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        videoView = findViewById(R.id.video_view)
        mediaController = MediaController(this)

        resumeAudio = player.isPlaying
        if (resumeAudio) player.pause()

        // A VideoView holds one prepared listener, so the loading and prepared listeners run in turn.
        val loadingListener = VideoPlayerLoadingListener(this)
        val preparedListener = VideoPlayerPreparedListener(this, savedInstanceState)
        videoView?.setOnPreparedListener {
            loadingListener.onPrepared(it)
            preparedListener.onPrepared(it)
        }
        videoView?.setOnCompletionListener(VideoPlayerCompletionListener(this, savedInstanceState))
        loadingWheel(true)
        videoView?.setVideoURI(Uri.parse(intent.getStringExtra(URLKey)))
        videoView?.start()
    }

    fun loadingWheel(show: Boolean) {
        findViewById<View>(R.id.loading_wheel).visibility = if (show) View.VISIBLE else View.GONE
    }
}
