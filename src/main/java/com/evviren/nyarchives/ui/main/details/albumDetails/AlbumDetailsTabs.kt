/*
 * Shows an album's details as two tabs, a list of track rows and a credits text, which take turns
 * in one shared frame container as the radio group changes, and marks the row of the track that is
 * playing. Tapping a row loads the model's playlist asynchronously, starts the player at that
 * track and marks the row once playback succeeds. The fields `currentTrackIndex`, `trackList` and
 * `creditsLabel` hold the rendered state between calls. `model` must be assigned before the view
 * is attached or a tab is picked, because both read it.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.utils.DisplayUtils
import com.evviren.nyarchives.utils.NotFreeError
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.childrenRecursiveSequence
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class AlbumDetailsTabs(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs), KoinComponent {

    var playerButtonStateController: PlayerButtonStateController? = null
    lateinit var model: AlbumDetailsModel
    /**
     * Passed as the screen name to every Analytics call made from this view.
     */
    var fragmentAnaltyicsString = ""

    private val displayUtils: DisplayUtils = get()
    /**
     * Built on the first visit to the credits tab and reused on later visits; it is cleared on
     * detach, so credits are rebuilt only after the view is reattached.
     */
    var creditsLabel: TextView? = null
    /**
     * Container of the most recently built track rows; while it is null, `updateNowPlaying` clears
     * the selection instead of looking up a track.
     */
    var trackList: LinearLayout? = null

    /**
     * Receives a row's index when that row's action control is tapped; it is cleared on detach.
     */
    var actionButtonHandler: ((Int) -> Unit)? = null

    /**
     * Index of the row currently marked as playing; null means no row is marked, so the next
     * `setTrack` call always applies.
     */
    private var currentTrackIndex: Int? = null

    private val player: MusicPlayer = get()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val radioGroup : RadioGroup = findViewById(R.id.tab_group)
        // The change listener fires only on changes, so the checked tab is rendered here; with
        // nothing checked (-1) the container is left as it is.
        showView(radioGroup.checkedRadioButtonId)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<RadioGroup>(R.id.tab_group).setOnCheckedChangeListener { _, i ->
            when (i) {
                R.id.songs_button -> {
                    showView(R.id.songs_button)
                    Analytics.reportItemClicked(fragmentAnaltyicsString, "songs")
                }
                R.id.films_button -> {
                    showView(R.id.films_button)
                    Analytics.reportItemClicked(fragmentAnaltyicsString, "credits")
                }
            }
        }
    }

    /**
     * Ids other than the two tab buttons are ignored.
     */
    private fun showView(id: Int) {
        when (id) {
            R.id.songs_button -> {
                showTracksList()
            }
            R.id.films_button -> {
                showCredits()
            }
        }
    }

    private fun showCredits() {
        if (creditsLabel == null) {
            val label = TextView(context)
            val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textParams.setMargins(0, displayUtils.convertDpToPixels(8f), 0, 0)
            label.layoutParams = textParams
            val credits = model.buildCredits(context)
            label.text = credits

            findViewById<FrameLayout>(R.id.results_tab_container).apply {
                removeAllViews()
                addView(label)
            }

            creditsLabel = label

        } else {
            findViewById<FrameLayout>(R.id.results_tab_container).apply {
                removeAllViews()
                addView(creditsLabel)
            }
        }
    }

    fun updateNowPlaying(nowPlaying: NowPlaying?) {
        // -1 is passed when there is no track id or no list; `setTrack` then restores the previous
        // row's number and records -1 as current.
        if (nowPlaying?.track?.trackContenfulId == null || trackList == null) {
            setTrack(-1)
        } else {
            select(nowPlaying.track!!.trackContenfulId!!)
        }
    }

    private fun showTracksList() {
        // Rows are rebuilt from the model on every visit to this tab, so the list reflects the
        // model's current data.
        val tracksList = model.tracksAndLyrics

        val linearLayout = LinearLayout(context)
        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.setMargins(0, displayUtils.convertDpToPixels(8f), 0, 0)
        linearLayout.layoutParams = textParams
        linearLayout.orientation = LinearLayout.VERTICAL

        // Flips only once, at the first outtake track, so one header row goes before it and every
        // later row gets `showOuttakes` true. For example, [a, b, c(outtake), d] gives rows a, b,
        // header, c, d.
        var showOuttakes = false
        tracksList.forEachIndexed { index, trackAndLyrics ->
            if (!showOuttakes && tracksList[index].track.outtake) {
                showOuttakes = true
                val view = View.inflate(context, R.layout.album_details_title_row, null) as DetailsTrackItemView
                view.showTitle(model.outtakeTracksTitle, index * 99)
                linearLayout.addView(view)
            }

            val view = View.inflate(context, R.layout.album_details_track_row, null) as DetailsTrackItemView
            view.showTrackWithIndex(trackAndLyrics, index, showOuttakes)
            view.listener = TrackListener()

            linearLayout.addView(view)
        }

        trackList = linearLayout
        findViewById<FrameLayout>(R.id.results_tab_container).apply {
            removeAllViews()
            addView(linearLayout)
        }

        // reselect track if there is one; the rows are new, so none is marked yet
        currentTrackIndex = null
        // The player is read directly because no `NowPlaying` is passed in here.
        val playingId = player.nowPlaying?.track?.trackContenfulId
        if (playingId != null) {
            select(playingId)
        }
    }

    private fun select(trackId: String) {
        // Maps the content id to a row index through the model, and `setTrack` then marks that
        // row.
        val index = model.indexForContentfulID(trackId)
        setTrack(index)
    }

    // sets track row of given index to playing
    internal fun setTrack(trackIndex: Int) {

        // check for no change
        val existingTrack = currentTrackIndex
        if (existingTrack != null && existingTrack == trackIndex) {
            return
        }

        // Only the tracks tab puts a LinearLayout first in the container; on the credits tab the
        // cast yields null, so nothing changes, not even `currentTrackIndex`.
        val trackRowWithPlayer: LinearLayout? = (findViewById<FrameLayout>(R.id.results_tab_container) as? ViewGroup)?.getChildAt(0) as? LinearLayout

        trackRowWithPlayer?.also {

            // deselect anything that is currently playing and show track number
            existingTrack?.also {
                // Rows are found by a tag equal to their index, so this lookup returns null when
                // no row carries that tag.
                val currentlyPlaying = trackRowWithPlayer.findViewWithTag<DetailsTrackItemView>(existingTrack)
                currentlyPlaying?.findViewById<TextView>(R.id.track_row_index)?.apply {
                    visibility = View.VISIBLE
                }
            }

            currentTrackIndex = trackIndex

            // set the new track to playing state and remove track number
            val newlyPlaying = trackRowWithPlayer.findViewWithTag<DetailsTrackItemView>(trackIndex)
            newlyPlaying?.also {
                // Hands the new row's button to the controller so that button shows the player
                // state.
                playerButtonStateController?.setPlayerImageButton(it.findViewById(R.id.player_button))
                it.findViewById<TextView>(R.id.track_row_index)?.apply {
                    visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Starts playback for a tapped row: checks that it is playable and has a stream id, loads the
     * playlist asynchronously, finds the track's position in it, plays from there, and marks the
     * row only on success.
     */
    private fun onItemPlayHandler(item: DetailsTrackItemView) {
        // get the details info
        val streamId = model.pritatecIdAtIndex(item.index)

        //only works if the item is playable and we have PritaTec id
        if (model.isTrackAtIndexPlayable(item.index) && null != streamId) {
            model
                .playlist()
                .then { list ->
                    val index = list.indexForTrack(streamId)
                    // -1 means the stream id is not in the playlist; throwing sends control to the
                    // outer `failUi`, which reports the error and handles it.
                    if (index == -1) {
                        throw InvalidData()
                    }
                    // Failures of this play call reach only `handleError` and are not reported to
                    // Analytics.
                    player.playPlaylist(list, index)
                        .successUi {
                            // `successUi` runs on the UI thread, which the view changes in
                            // `setTrack` need.
                            setTrack(item.index)
                        }.failUi {
                            handleError(it)
                        }
                }.failUi {
                    Analytics.reportError(fragmentAnaltyicsString, it.message ?: it.toString())
                    handleError(it)
                }

        } else {
            // Shown when the track is not playable or has no PritaTec id.
            AlertDialog.Builder(context).apply {
                setTitle(R.string.sorry)
                setMessage(R.string.not_currently_avail)
                setCancelable(true)
            }.show()

            Analytics.reportError(fragmentAnaltyicsString, context.getString(R.string.not_currently_avail))
        }
    }

    /**
     * Forwards a row's play and action taps to this view and reports each one to Analytics.
     */
    inner class TrackListener : DetailsTrackItemView.DetailsTrackListener {
        override fun playItem(item: DetailsTrackItemView) {
            onItemPlayHandler(item)

            // When the row has no `trackAndLyrics`, the tap is still handled but not reported.
            item.trackAndLyrics?.apply {
                Analytics.reportDetilsAction(fragmentAnaltyicsString, track.contentfulId, "track clicked")
            }
        }

        override fun showActions(item: DetailsTrackItemView) {
            actionButtonHandler?.invoke(item.index)

            item.trackAndLyrics?.apply {
                Analytics.reportDetilsAction(fragmentAnaltyicsString, track.contentfulId, "track action clicked")
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Detaching clears every row's listener so rows stop calling into this view, and resets
        // the caches so the next attach rebuilds both tabs.
        trackList?.childrenRecursiveSequence()?.forEach {
            if (it is DetailsTrackItemView) {
                it.listener = null
            }
        }

        trackList = null
        creditsLabel = null
        actionButtonHandler = null
    }

    /**
     * Only `NotFreeError` has an effect, posting an alert event on the default bus; any other
     * exception is ignored here.
     */
    fun handleError(exception: Exception) {
        when (exception) {
            is NotFreeError -> {
                EventBus.getDefault().post(MainFragment.ShowFreeAlert())
            }
        }
    }
}
