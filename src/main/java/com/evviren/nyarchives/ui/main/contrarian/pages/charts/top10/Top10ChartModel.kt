/*
 * Loads the Top 10 chart on a background task, parses its JSON list into positions and publishes
 * them, with the chart's update text, through LiveData on the UI thread. Failures are logged and
 * reported instead. The other two methods read only the last published list, so before a
 * successful update they give a failed promise or -1.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts.top10

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.beust.klaxon.Klaxon
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.playlist.Playlist
import com.evviren.nyarchives.playlist.PlaylistFactory

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug

class Top10ChartModel: ViewModel(), AnkoLogger {
	val positions = MutableLiveData<List<Top10ChartPosition>>()
	val updatedString = MutableLiveData<String>()

	fun update() {
		// Set in the background step and read in successUi, which runs only after that step
		// succeeds.
		var tempUpdated = ""

		task {
			Chart.chartForType(Chart.ChartType.Top10)
		} then { chart ->
			tempUpdated = chart.updated
			Klaxon().parseArray<Top10ChartPosition>(chart.list)
		} successUi { chartPositions ->
			updatedString.value = tempUpdated
			positions.value = chartPositions
		} failUi {
			debug("Exception thrown ${it.message ?: "unknown error"}")
			Analytics.reportError("Top10ChartModel", it.message ?: it.toString())
		}
	}

	fun createPlaylistForPosition(index: Int): Promise<Playlist, Exception> {
		return positions.value?.let {
			// The index must lie within the loaded list.
			PlaylistFactory.albumPlaylistFromId(it[index].albumId)
		} ?: Promise.ofFail(InvalidData())
	}

	fun indexForNowPlaying(nowPlaying: NowPlaying?): Int {
		if (nowPlaying != null)
		{
			positions.value?.let {
				it.forEachIndexed { index, position ->
					if (position.albumId == nowPlaying.track.albumId)
						// The first match wins, so with repeated album ids the lowest index is
						// returned.
						return index
				}
			}
		}

		return -1
	}
}
