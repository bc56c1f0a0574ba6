/*
 * Loads the Top 40 chart in the background, parses its JSON list into positions, and publishes the
 * positions and the chart's updated text through LiveData on the UI thread. The other methods read
 * the last published positions to build a playlist, to map a chart row to a playlist index, and to
 * find the row of the playing track. Until update has succeeded they see no positions.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts.top40

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.beust.klaxon.Klaxon
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.playlist.Playlist
import com.evviren.nyarchives.playlist.PlaylistFactory
import java.io.StringReader
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class Top40ChartModel : ViewModel() {
    val positions = MutableLiveData<List<Top40ChartPosition>>()
    val updatedString = MutableLiveData<String>()

    fun update() {
        // Keeps the updated text from the background step so the UI step can publish it together
        // with the parsed list.
        var tempUpdated = ""

        task {
            Chart.chartForType(Chart.ChartType.Top40)
        } then { chart ->
            tempUpdated = chart.updated

            Klaxon().parseArray<Top40ChartPosition>(StringReader(chart.list))
        } successUi { list ->
            updatedString.value = tempUpdated
            positions.value = list
        } failUi {
            // Load or parse failures are only reported, so both LiveData keep their previous
            // values.
            Analytics.reportError("Top40ChartModel", it.message ?: it.toString())
        }
    }

    fun createPlaylist(context: Context): Promise<Playlist, Exception> {
        // With no positions loaded this throws InvalidData at once rather than returning a failed
        // promise.
        return positions.value?.let { items ->
            PlaylistFactory.top40Playlist(context, items)
        } ?: throw InvalidData()
    }

    fun indexOfPositionInPlaylist(playlist: Playlist, position: Int): Int {
        // Matches by trackId and returns the first matching playlist index; for example, row 5
        // when only 3 rows are loaded gives -1.
        positions.value?.getOrNull(position)?.let { itemPos ->
            playlist.trackData.forEachIndexed { index, track ->
                if (itemPos.trackId == track.trackId) {
                    return index
                }
            }
        }

        return -1
    }

    fun indexForNowPlaying(nowPlaying: NowPlaying?): Int {
        if (nowPlaying == null) {
            return -1
        }

        // Returns the first chart row whose trackId equals the playing track's, or -1 when none
        // matches or no positions are loaded.
        positions.value?.forEachIndexed { index, position ->
            if (position.trackId == nowPlaying.track.trackId) {
                return index
            }
        }

        return -1
    }
}
