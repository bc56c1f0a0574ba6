package com.evviren.nyarchives.ui.main.contrarian.pages.charts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerButtonStateController

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Argument key for the top-10 flag; writer and reader must use this string.
 */
private const val ARG_IS_TOP10 = "isTop10"

/**
 * A chart page of the newspaper: the chart's rows, with the player button on the row that is
 * playing.
 */
abstract class ChartPageFragment : Fragment(), KoinComponent {
    abstract val chartType: Chart.ChartType
    abstract val analyticsName: String

    /** The chart index of what is playing, or -1. */
    abstract fun indexForNowPlaying(nowPlaying: NowPlaying?): Int

    private var nowPlayingIndex = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.chart_page_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.trackRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ChartRecylerViewAdapter(requireContext(), chartType,
                    PlayerButtonStateController(get(), this@ChartPageFragment, analyticsName, true))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Delivered once the page is started, after the subclass has its chart model.
        val player: MusicPlayer = get()
        player.observeNowPlaying(viewLifecycleOwner, Observer { nowPlaying ->
            chartAdapter()?.nowPlaying = nowPlaying
            updateNowPlayingRow()
        })
        player.observePlaybackState(viewLifecycleOwner, Observer { state ->
            chartAdapter()?.playbackState = state
            updateNowPlayingRow()
        })
    }

    private fun chartAdapter() = view?.findViewById<RecyclerView>(R.id.trackRecyclerView)?.adapter as? ChartRecylerViewAdapter

    /**
     * Rebinds the row that held the player button and the one that holds it now, when they differ.
     * The payload rebinds a row in place: a change animation would swap in a new row, and the old
     * row's detach would then take the button from the new one.
     */
    private fun updateNowPlayingRow() {
        val adapter = chartAdapter() ?: return
        val index = if (adapter.playbackState != null) indexForNowPlaying(adapter.nowPlaying) else -1
        if (index == nowPlayingIndex) return
        listOf(nowPlayingIndex, index).filter { it > -1 }.forEach {
            adapter.notifyItemChanged(adapter.viewIndexForChartPosition(it), "nowPlaying")
        }
        nowPlayingIndex = index
    }
}
