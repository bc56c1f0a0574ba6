/*
 * Exposes the track and its lyrics through LiveData, loading them by the track id given to
 * configure.
 */
package com.evviren.nyarchives.ui.main.lyrics

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.data.TrackAndLyrics

class LyricsViewModel: ViewModel() {
   private lateinit var trackId: String
    var trackAndLyrics = MutableLiveData<TrackAndLyrics>()
    
    fun configure(trackId: String) {
        this.trackId = trackId
        this.refresh()
    }

    /**
     * Call only after configure, because reading the unset lateinit trackId throws.
     */
    fun refresh() {
        trackAndLyrics.value = TrackAndLyrics.forTrack(trackId)
    }
}
