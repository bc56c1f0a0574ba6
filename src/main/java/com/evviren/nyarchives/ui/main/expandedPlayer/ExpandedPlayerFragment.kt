/*
 * Builds the expanded player and wires it to the shared MusicPlayer in both directions. Observers
 * push now-playing, quality, playback state and bitrates into the views, and the buttons, knob,
 * volume bar and seek bar call back into the player. The close button, the drag and the fling all
 * go through the Listener that the host sets. setUpScroll keeps its drag state in two local
 * variables that both the gesture detector and the touch listener read and write.
 */
package com.evviren.nyarchives.ui.main.expandedPlayer

import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.VolumeBar
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsActionFragment
import com.evviren.nyarchives.ui.view.SelectorKnob
import com.evviren.nyarchives.ui.view.TrackInfoView
import com.evviren.nyarchives.ui.view.TrackProgressBar
import com.evviren.nyarchives.utils.ScrollViewFling

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The full-screen player over the main screen: the track, its progress, the controls, the quality
 * knob and the volume. Dragging it down from the top of its scroll, or a close button, contracts
 * it.
 */
class ExpandedPlayerFragment : Fragment(), KoinComponent {

    /** The container that moves the player: MainFragment. */
    interface Listener {
        fun onPlayerContracted()
        fun animateExpandedPlayerContainerToBottom()
        fun animateExpandedPlayerContainerToTop()
        fun onScroll(distanceY: Float): Int
    }

    /**
     * Set by the host. CloseClickListener reads it at click time, so a listener set after the view
     * is built still takes effect. While it is null, the close button does nothing.
     */
    var listener: Listener? = null
    /**
     * Resolved from Koin when the fragment is constructed, so Koin must be started before any
     * instance is created.
     */
    val player: MusicPlayer = get()
    val analyticName = "expanded player"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.expanded_player_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.contract_button).setOnClickListener(ContractClickListener(this))
        view.findViewById<View>(R.id.close_button).setOnClickListener(CloseClickListener(this))
        setUpScroll(view.findViewById(R.id.expanded_scroll))
        // Each tap builds a new action sheet. It is shown in the child fragment manager, so it
        // belongs to this fragment rather than to the activity.
        view.findViewById<View>(R.id.more_button).setOnClickListener {
            val actionSheet = AlbumDetailsActionFragment()
            actionSheet.actionHandler = SetupButtonsLambda(actionSheet, this)
            actionSheet.show(childFragmentManager, "actions")
        }

        val trackInfo = view.findViewById<TrackInfoView>(R.id.expanded_track_info)
        trackInfo.setExpandedDimensions()
        val progress = view.findViewById<TrackProgressBar>(R.id.expanded_progress)
        val playPause = view.findViewById<Button>(R.id.play_pause_button)
        val previous = view.findViewById<View>(R.id.previous_button)
        val next = view.findViewById<View>(R.id.next_button)
        val knob = view.findViewById<SelectorKnob>(R.id.quality_knob)

        // These observers are tied to the view's lifecycle, not the fragment's. They stop when the
        // view is destroyed, and a recreated view does not get a second set.
        player.observeNowPlaying(viewLifecycleOwner, Observer { trackInfo.updateNowPlaying(it) })
        player.observePlaybackQuality(viewLifecycleOwner, Observer { trackInfo.updateQuality(it) })
        // The button text and the skip buttons read the player's own properties, not the state
        // passed in. They are refreshed on every playback-state change.
        player.observePlaybackState(viewLifecycleOwner, Observer { state ->
            progress.updatePlaybackState(state)
            playPause.setText(if (player.isPlaying) R.string.pause else R.string.play)
            previous.isEnabled = player.canSkipBackward
            next.isEnabled = player.canSkipForward
        })
        player.observeCurrentBitrate(viewLifecycleOwner, Observer { knob.setCurrentMode(it) })
        player.observeAvailableBitrates(viewLifecycleOwner, Observer { knob.filterAvailableModes(it) })
        knob.onCurrentModeChangedHandler = { player.setBitRate(it) }
        view.findViewById<VolumeBar>(R.id.volume_bar).volumeChangeHandler = { player.volume = it }

        // The player's state is checked at tap time. The button text changes later, when the
        // playback-state observer fires.
        playPause.setOnClickListener { if (player.isPlaying) player.pause() else player.resume() }
        previous.setOnClickListener { player.previousTrack() }
        next.setOnClickListener { player.nextTrack() }
        view.findViewById<SeekBar>(R.id.track_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // While the thumb is dragged, only the shown time changes. Changes that do not come
            // from the user are ignored here.
            override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
                if (fromUser) progress.setTimePlayed(value)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            // The player seeks once, on release, to the bar's final position, not on every move.
            override fun onStopTrackingTouch(bar: SeekBar) {
                player.seekTo(bar.progress.toFloat())
            }
        })
    }

    /**
     * At the top of the scroll, a drag down moves the whole player; on release it contracts past a
     * quarter of the way and goes back up otherwise. A fling down contracts it.
     */
    private fun setUpScroll(scroll: ScrollViewFling) {
        // Serves ScrollViewFling's own fling callback and the fling detected below.
        val handler = ExpandedPlayerScrollFlingHandler(this)
        scroll.setOnFlingHandler(handler)
        // lastY is the raw screen Y of the previous event. topMargin is the value last returned by
        // scrollExpandedPlayer; above 0 means a drag of the player is in progress.
        var lastY = 0f
        var topMargin = 0
        val flings = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // A fling counts only at the top of the scroll and with a downward velocity.
                // Otherwise it returns false, so the event goes on to the code below.
                if (scroll.scrollY != 0 || velocityY <= 0) return false
                // Reset first, so the release that follows does not also snap the player back.
                topMargin = 0
                handler.onFling()
                return true
            }
        })
        scroll.setOnTouchListener { _, event ->
            if (flings.onTouchEvent(event)) return@setOnTouchListener true
            when (event.actionMasked) {
                // Raw screen coordinates do not shift as the dragged view itself moves.
                MotionEvent.ACTION_DOWN -> lastY = event.rawY
                MotionEvent.ACTION_MOVE -> {
                    // This is negative when the finger moves down. For example, lastY 400 and rawY
                    // 430 give -30.
                    val distanceY = lastY - event.rawY
                    lastY = event.rawY
                    // A downward move at the top starts the drag. Once topMargin is above 0,
                    // upward moves also go to the player. Returning true keeps the scroll view
                    // from scrolling meanwhile.
                    if (scroll.scrollY == 0 && (distanceY < 0 || topMargin > 0)) {
                        topMargin = scroll.scrollExpandedPlayer(distanceY)
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (topMargin > 0) {
                    // The cut-off is a quarter of the scroll's height. With a height of 2000 it is
                    // 500: a margin of 600 collapses the player, and 300 springs back to the top.
                    if (topMargin > scroll.height / 4) scroll.collapseExpandedPlayer() else handler.animateExpandedPlayerContainerToTop()
                    topMargin = 0
                    return@setOnTouchListener true
                }
            }
            false
        }
    }
}
