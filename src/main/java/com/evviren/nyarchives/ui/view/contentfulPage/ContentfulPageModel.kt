/*
 * Holds the page for pageId as LiveData; set pageId, then call refresh to look it up, which posts
 * null when no id is set.
 */
package com.evviren.nyarchives.ui.view.contentfulPage

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evviren.nyarchives.data.Page

class ContentfulPageModel(application: Application): AndroidViewModel(application) {

    val page = MutableLiveData<Page?>()

    fun refresh() {
        page.value = pageId?.let { Page.withId(it) }
    }

    var pageId: String? = null
}
