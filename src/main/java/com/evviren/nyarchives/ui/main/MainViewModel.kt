/*
 * ViewModel that exposes a refresh manager and forwards refresh requests to it.
 */
package com.evviren.nyarchives.ui.main

import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.refreshManager.RefreshManager

class MainViewModel(val refreshManager: RefreshManager) : ViewModel() {

    fun refresh() {
        refreshManager.refresh()
    }
}
