/*
 * Passes each emitted film to a MovieFilmDetailsFragment by posting work to its view, which stores
 * the film, refreshes the details and starts the player; a null film or a missing view does
 * nothing.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import androidx.lifecycle.Observer
import com.evviren.nyarchives.data.movieNight.MovieNightFilm

internal class FilmObserver(private val fragment: MovieFilmDetailsFragment) : Observer<MovieNightFilm> {
    override fun onChanged(t: MovieNightFilm?) {
        fragment.view?.post {
            t?.let { film ->
                fragment.film = film
                fragment.updateDetails(film)
                // movieToPlay must be non-null here, or the !! throws.
                fragment.showPlayer(film.movieToPlay!!, film.isFree)
            }
        }
    }
}
