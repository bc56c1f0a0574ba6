/*
 * Turns each change in the next film to play into a player refresh.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import androidx.lifecycle.Observer

class NextToPlayObserver(val fragment: HearseTheaterFragment) : Observer<NextToPlay> {

    override fun onChanged(play: NextToPlay?) {
        // Nothing is posted while the fragment has no view.
        fragment.view?.post(UpdatePrincipalMovieRunnable(this))
    }
}
