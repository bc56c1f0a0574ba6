/*
 * Pairs a film with its posters keyed by PosterType; one value fills one row of MovieFilmsAdapter.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.movieNight.MovieNightFilm

data class NextToPlay(val film: MovieNightFilm, val posters: Map<HearseTheaterModel.PosterType, Asset>)
