/*
 * Holds one film for a details screen: configure stores the id and publishes what
 * MovieNightFilm.withId returns through the film LiveData, which observers then read.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evviren.nyarchives.data.movieNight.MovieNightFilm

class MovieFilmDetailsViewModel : ViewModel() {

    private var filmId: String = ""
    var film: MutableLiveData<MovieNightFilm> = MutableLiveData()

    fun configure(id: String) {
        this.filmId = id
        this.film.value = MovieNightFilm.withId(this.filmId)
    }
}
