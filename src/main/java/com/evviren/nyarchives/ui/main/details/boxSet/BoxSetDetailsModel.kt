/*
 * Holds the loaded box set details in LiveData and derives the values that the fragment and tabs
 * show. configure looks up the entry by id off the main thread and fails with DataNotFoundError
 * when none exists. Otherwise it builds the details with the album list and publishes them on the
 * UI thread, which triggers the fragment's observer. Until then every getter returns null, or an
 * empty list for items.
 */
package com.evviren.nyarchives.ui.main.details.boxSet

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.TimelineItem
import com.evviren.nyarchives.data.boxset.BoxSetEntry
import com.evviren.nyarchives.data.DataNotFoundError
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.extensions.mediumString
import com.evviren.nyarchives.ui.main.details.ItemDetailsModel

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.successUi

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class BoxSetDetailsModel(application: Application) : AndroidViewModel(application), ItemDetailsModel, KoinComponent {

    var details: MutableLiveData<BoxSetDetails> = MutableLiveData()

    /**
     * Fixed from a string resource, not read from the box set data, so it is set even before any
     * details load.
     */
    val artist = application.resources.getString(R.string.neil_young)

    override val asset: Asset?
        get() {
            return details.value?.boxSetEntry?.asset ?: return null
        }

    val title: String?
        get() {
            details.value?.boxSetEntry?.boxSet?.title?.let {
                return it
            }

            return null
        }

    /**
     * Yields an empty list rather than null, so callers can iterate before the load finishes.
     */
    val items: List<TimelineItem>
        get() {
            details.value?.albums?.let {
                return it
            }

            return emptyList()
        }

    val releaseDateString: String?
        get() {
            details.value?.boxSetEntry?.boxSet?.releaseDate?.mediumString()?.let {
                return it
            }

            return null
        }

    /**
     * The lookup and album listing run off the main thread. The result is assigned on the UI
     * thread, because MutableLiveData.value may only be set there. A failure reaches the returned
     * promise, for the caller to show.
     */
    fun configure(id: String): Promise<BoxSetDetails, Exception> {
        val db:NYDatabase = get()

        return task {
            BoxSetEntry.item(id)
        } then {
            // A missing entry turns into a rejected promise and skips the later steps. A box set
            // whose items() is null still loads, with an empty album list.
            it ?: throw DataNotFoundError()
        } then { entry ->
            BoxSetDetails(boxSetEntry = entry, albums = entry.boxSet.items() ?: emptyList())
        } successUi { boxSetDetails ->
            details.value = boxSetDetails
        }
    }
}
