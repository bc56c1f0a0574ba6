/*
 * Runs, on the view's queue, the fragment's refresh of the principal movie player.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

class UpdatePrincipalMovieRunnable(private val observer: NextToPlayObserver) : Runnable {

    override fun run() {
        observer.fragment.updatePrincipalMoviePlayerUI()

    }
}
