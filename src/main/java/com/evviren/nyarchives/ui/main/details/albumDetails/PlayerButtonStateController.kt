/*
 * Keeps one player button in step with the music player's playback state and turns taps on it into
 * pause or resume calls. The constructor subscribes to playback state for the fragment's
 * lifecycle, and each update, like each call to setPlayerImageButton, maps the player state onto
 * the currently selected button. Only the most recently set button is updated. When
 * manageVisibility is true, the previous button is hidden as the selection moves, and the selected
 * one is shown or removed as playback changes.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.PlaybackState
import com.evviren.nyarchives.playback.PlayerState

class PlayerButtonStateController(
    player: MusicPlayer,
    fragment: Fragment,
    val fragmentAnaltyicName: String,
    var manageVisibility: Boolean = false
) {
    private var player: MusicPlayer? = player
    /**
     * Null until setPlayerImageButton is called; every state handler does nothing while it is
     * null.
     */
    private var currentSelectedPlayerButton: PlayerImageButton? = null

    init {
        player.observePlaybackState(fragment, Observer<PlaybackState?> {
            // A null playback state is treated as Ready, which disables the button.
            updateForState(it?.playerState ?: PlayerState.Ready)
        })
    }

    fun setPlayerImageButton(button: PlayerImageButton?) {
        // Passing the same button again does not hide it.
        if (button != currentSelectedPlayerButton && manageVisibility){
            currentSelectedPlayerButton?.setVisibility(View.INVISIBLE)
        }
        currentSelectedPlayerButton = button
            button?.setOnClickListener {
            // The Play state means audio is playing, so a tap pauses; the Pause state means paused
            // or stopped, so a tap resumes. The analytics label is the button's state name, while
            // the action taken is the opposite one.
            when (currentSelectedPlayerButton?.currentState) {
                PlayerImageButton.States.Play -> {
                    Analytics.reportItemClicked(fragmentAnaltyicName, "play")
                    onItemPauseHandler()
                }
                PlayerImageButton.States.Pause -> {
                    Analytics.reportItemClicked(fragmentAnaltyicName, "pause")
                    onItemResumeHandler()
                }
                else -> {
                }
            }
        }
        // Brings a newly set button into line at once instead of waiting for the next playback
        // change.
        updateForState(player?.playbackState?.playerState ?: PlayerState.Ready)
    }

    private fun updateForState(state: PlayerState) {
        when (state) {
            PlayerState.Ready -> onStop()
            PlayerState.Buffering -> onBuffering()
            PlayerState.LivePlay, PlayerState.CachePlay -> onPlaying()
            PlayerState.Paused -> onPaused()
            else -> {
            }
        }
    }

    private fun onItemPauseHandler() {
        player?.pause()
    }

    private fun onItemResumeHandler() {
        player?.resume()
    }

    private fun onBuffering() {
        currentSelectedPlayerButton?.setState(PlayerImageButton.States.Buffering)
        currentSelectedPlayerButton?.isEnabled = true
        if(manageVisibility) currentSelectedPlayerButton?.setVisibility(View.VISIBLE)
    }

    private fun onPlaying() {
        currentSelectedPlayerButton?.isEnabled = true
        currentSelectedPlayerButton?.setState(PlayerImageButton.States.Play)
        if(manageVisibility) currentSelectedPlayerButton?.setVisibility(View.VISIBLE)
    }

    private fun onPaused() {
        currentSelectedPlayerButton?.setState(PlayerImageButton.States.Pause)
        currentSelectedPlayerButton?.isEnabled = true
        if(manageVisibility) currentSelectedPlayerButton?.setVisibility(View.VISIBLE)
    }

    /**
     * Ready shows the Pause state (the play image), disabled; with manageVisibility the button is
     * removed from layout with GONE, not INVISIBLE.
     */
    private fun onStop() {
        currentSelectedPlayerButton?.setState(PlayerImageButton.States.Pause)
        currentSelectedPlayerButton?.isEnabled = false
        if(manageVisibility) currentSelectedPlayerButton?.setVisibility(View.GONE)
    }
}
