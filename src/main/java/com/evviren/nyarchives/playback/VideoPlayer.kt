/*
 * Holds the id of the content now being viewed in a LiveData. Callers can set it, read it, or
 * observe changes tied to a lifecycle owner until the observer is removed.
 */
package com.evviren.nyarchives.playback

import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import org.jetbrains.anko.AnkoLogger
import org.koin.standalone.KoinComponent

class VideoPlayer(var context: Context) : AnkoLogger, KoinComponent {
    private val nowViewingLiveData: MutableLiveData<String> = MutableLiveData()

    fun changeNowViewing(contentfulId: String) {
        // LiveData's value setter must be called on the main thread. Active observers then receive
        // the new id.
        nowViewingLiveData.value = contentfulId
    }

    /**
     * Returns null until changeNowViewing has been called once.
     */
    fun getNowViewing(): String? {
        return nowViewingLiveData.value
    }

    fun observeNowViewing(lifecycleOwner: LifecycleOwner, observer: Observer<String>) {
        nowViewingLiveData.observe(lifecycleOwner, observer)
    }

    fun removeNowViewingObserver(observer: Observer<String>) {
        nowViewingLiveData.removeObserver(observer)
    }

}
