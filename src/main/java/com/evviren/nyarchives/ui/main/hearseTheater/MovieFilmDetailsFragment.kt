/*
 * Shows a movie-night film. showForId pushes a new instance with the film id in its arguments.
 * Once the view exists, the fragment-scoped view model is configured with that id, and film
 * changes go to FilmObserver, which is given this fragment. updateDetails and showPlayer then
 * write into the view, and each does nothing without one.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.movieNight.MovieNightFilm
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.moviePlayer.MovieToPlay

/**
 * A movie-night film: its player and its details.
 */
class MovieFilmDetailsFragment : Fragment() {

    companion object {
        private const val FilmIdKey = "FilmIdKey"

        /**
         * If no navigator is current, or its reference has been cleared, the fragment is built but
         * never shown.
         */
        fun showForId(filmId: String) {
            val fragment = MovieFilmDetailsFragment()
            val args = Bundle()
            args.putString(FilmIdKey, filmId)
            fragment.arguments = args
            SectionNavigationFragment.currentNavigator?.get()?.push(fragment)
        }
    }

    /**
     * Read by showPlayer for availability. While it is null, the film counts as available.
     */
    var film: MovieNightFilm? = null
    private lateinit var viewModel: MovieFilmDetailsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the loaded film survives view recreation.
        viewModel = ViewModelProviders.of(this).get(MovieFilmDetailsViewModel::class.java)
        Analytics.reportView("Movie Night Details: ${arguments?.getString(FilmIdKey)}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.movie_film_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.film.observe(viewLifecycleOwner, FilmObserver(this))
        // Without an id, configure is never called and the screen stays empty.
        arguments?.getString(FilmIdKey)?.let { viewModel.configure(it) }
    }

    fun updateDetails(film: MovieNightFilm) {
        val view = view ?: return
        view.findViewById<TextView>(R.id.title_label).text = film.title
        view.findViewById<TextView>(R.id.directed_by_label).text = film.directedBy
        view.findViewById<TextView>(R.id.running_time_label).text = film.runningTime
        view.findViewById<TextView>(R.id.available_label).text =
            if (film.showInSchedule) film.availableDateString else film.availableUntilString
        view.findViewById<TextView>(R.id.description_label).text = film.description
    }

    fun showPlayer(movieToPlay: MovieToPlay, isFree: Boolean) {
        val container = view?.findViewById<ViewGroup>(R.id.movie_player_container) ?: return
        // Clearing first keeps a single player in the container.
        container.removeAllViews()
        val player = container.addMoviePlayer()
        player.update(movieToPlay, isFree, film?.isAvailableToPlay ?: true)
    }
}
