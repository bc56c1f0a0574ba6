/*
 * Turns each change of the observed category into a screen refresh queued on the fragment's view.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import androidx.lifecycle.Observer
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory

class CategoryObserver(val fragment: HearseTheaterFragment) : Observer<MovieFilmCategory> {

    override fun onChanged(currentCategory: MovieFilmCategory?) {
        // Nothing is queued while the fragment has no view.
        fragment.view?.post(CategoryRefreshRunnable(this))
    }
}
