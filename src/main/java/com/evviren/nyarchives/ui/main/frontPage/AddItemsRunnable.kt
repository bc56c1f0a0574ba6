/*
 * Runnable that calls addItems on the given home page fragment when run.
 */
package com.evviren.nyarchives.ui.main.frontPage

class AddItemsRunnable(private val fragment: HomePageFragment) : Runnable {
    override fun run() {
        fragment.addItems()
    }
}
