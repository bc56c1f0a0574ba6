/*
 * Adds a category on the main thread, flagging whether the screen holds exactly one result.
 */
package com.evviren.nyarchives.ui.search

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnViewCreatedWork(private val screen: MultipleCategorySearchResults) {

    suspend fun run() {
        withContext(Dispatchers.Main) {
            screen.addCategory(screen.results.size == 1)
        }
    }

}
