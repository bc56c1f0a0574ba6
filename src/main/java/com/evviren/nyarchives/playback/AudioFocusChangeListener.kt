/*
 * Pauses the weakly held player when audio focus is lost and resumes it on regain, but only if it
 * was playing at the loss. needResume carries that fact from one callback to the next.
 */
package com.evviren.nyarchives.playback

import android.media.AudioManager
import com.evviren.nyarchives.analytics.Analytics
import java.lang.ref.WeakReference

class AudioFocusChangeListener(val player: WeakReference<MusicPlayer>) : AudioManager.OnAudioFocusChangeListener {
    /**
     * Set from isPlaying on a loss and cleared on a gain while Paused, or whenever the player is
     * gone or still Ready, so one loss leads to at most one resume.
     */
    private var needResume: Boolean = false

    override fun onAudioFocusChange(newState: Int){
        val p = player.get()
        val state = p?.playbackState

        // Only react once the player has left the Ready state.
        if (state != null && state.playerState != PlayerState.Ready && p != null){
            try {
                when (newState){
                    // Transient and permanent losses are handled alike; a loss while already
                    // Paused leaves needResume untouched, so a second loss cannot wipe a pending
                    // resume.
                    AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        if (state.playerState != PlayerState.Paused){
                            needResume = p.isPlaying
                            p.pause()
                        }
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        if (state.playerState == PlayerState.Paused) {
                            if (needResume) {
                                p.resume()
                            }

                            needResume = false
                        }
                    }
                }
            } catch (ex: Exception){
                // The error is reported, then rethrown as IllegalStateException, so it still
                // reaches whoever delivered the focus change.
                Analytics.reportError("Audio focus", ex.message ?: ex.toString())
                throw IllegalStateException("Audio focus: ${ex.message ?: "error"}")
            }
        } else {
            needResume = false
        }
    }
}
