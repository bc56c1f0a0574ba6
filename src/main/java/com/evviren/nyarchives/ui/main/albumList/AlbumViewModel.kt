package com.evviren.nyarchives.ui.main.albumList

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.data.AlbumEntry
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi

/**
 * The albums of the cabinet and the grid's scroll offset, which outlive the fragment's view.
 */
class AlbumViewModel : ViewModel() {

    var position: Int = 0

    val albums = MutableLiveData<List<AlbumEntry>>()

    fun load() {
        task { AlbumEntry.fetch() } successUi { albums.value = it }
    }
}
