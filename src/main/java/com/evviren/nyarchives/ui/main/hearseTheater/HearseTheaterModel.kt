/*
 * Holds the theater screen's state as a view model. configure loads films dated now or later and
 * groups them by category into NextToPlay lists, then publishes the first category and its first
 * eligible film through LiveData. Views follow currentFilm and currentCategory through the observe
 * and remove helpers, while toggleCurrentCategory, searchForCategory and searchForFilm change
 * them. State is derived from currentFilm by updateState. configure must run before
 * toggleCurrentCategory, because that method dereferences currentCategory and the films map with
 * !!.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory
import com.evviren.nyarchives.data.movieNight.MovieFilmSubCategory
import com.evviren.nyarchives.data.movieNight.MovieNightFilm
import com.evviren.nyarchives.extensions.addDays
import com.evviren.nyarchives.playback.VideoPlayer
import java.util.Date

@Suppress("KotlinConstantConditions")
class HearseTheaterModel(application: Application) : AndroidViewModel(application) {
    /**
     * Status of the current film as computed by updateState; Nothing means no film is selected.
     */
    enum class State {
        Nothing,
        Upcoming,
        Active,
        Expired
    }

    enum class PosterType {
        PrePoster,
        PostPoster
    }

    var animateCurtainsOnce = false
    var currentFilm: MutableLiveData<NextToPlay> = MutableLiveData()
    var currentCategory: MutableLiveData<MovieFilmCategory> = MutableLiveData()
    var categories: List<MovieFilmCategory> = listOf()
    var subCategories: List<MovieFilmSubCategory> = listOf()
    /**
     * Built by configure and keyed by category; only categories that have at least one film dated
     * now or later get an entry.
     */
    var movieNightFilmsCategoriesMap: MutableLiveData<Map<MovieFilmCategory, ArrayList<NextToPlay>>> = MutableLiveData()
    private val dateFormat: String = "h:mma, MMMM dd, yyyy"
    /**
     * Holds the last result of updateState; only updateState assigns it.
     */
    var state = State.Nothing
        private set

    val categoryTitle: String?
        get() = currentCategory.value?.title

    val categoryDescription: String?
        get() = currentCategory.value?.description

    /**
     * With no current film, or a null requiresSubscription, this falls back to true.
     */
    fun isFree(): Boolean {
        return currentFilm.value?.film?.requiresSubscription?.not() ?: true
    }

    /**
     * A live stream with an expire date uses that date; any other film uses liveDate.addDays(1).
     * Returns null when there is no current film.
     */
    val expirationDate: Date?
        get() {
            currentFilm.value?.film?.let { movie ->
                return if (movie.isLiveStream && movie.liveStreamingExpireDate != null)
                    movie.liveStreamingExpireDate
                else {
                    currentFilm.value?.film?.liveDate?.addDays(1)
                }
            }
            return null
        }

    fun isActive(): Boolean {
        currentFilm.value?.film?.let { movie ->
            val now = Date()
            // the expiration comparison is evaluated but not used; any current film counts as active
            if (now.compareTo(movie.liveDate) >= 0) now.compareTo(this.expirationDate)
            return true
        }
        return false
    }

    fun isExpired(): Boolean = false

    /**
     * The checks run in order (no film, expired, active, upcoming), and the first match is cached
     * in state.
     */
    fun updateState(): State {
        state = if (currentFilm.value == null) State.Nothing
        else if (isExpired()) State.Expired
        else if (isActive()) State.Active
        else State.Upcoming
        return state
    }

    /**
     * Acts only when the clicked category's contentfulId differs from the current one. The clicked
     * category must be a key in movieNightFilmsCategoriesMap, or the !! throws.
     */
    fun toggleCurrentCategory(categoryClicked: MovieFilmCategory) {
        if (currentCategory.value!!.contentfulId != categoryClicked.contentfulId) {
            currentCategory.value = categoryClicked
            // The size check runs on the unfiltered list, and the chosen film is the first that is
            // neither scheduled nor expired. For example, [scheduled, playable] selects the
            // playable one.
            if (movieNightFilmsCategoriesMap.value!![categoryClicked]?.size!! > 0) currentFilm.value = movieNightFilmsCategoriesMap.value!![categoryClicked]?.filter { !it.film.showInSchedule && !it.film.isExpired }?.elementAt(0)
        }
    }

    fun configure(player: VideoPlayer) {
        val allMovies: List<MovieNightFilm> = MovieNightFilm.onOrAfterDate(Date())
        val categories = MovieFilmCategory.obtainCategories()
        val subCategories = MovieFilmSubCategory.obtainSubCategories()
        this.categories = categories
        this.subCategories = subCategories
        val map = mutableMapOf<MovieFilmCategory, List<MovieNightFilm>>()
        for (category in categories) {
            // A film is kept only if its categoryId equals some category's contentfulId.
            val subs3 = allMovies.filter { it.categoryId.equals(category.contentfulId) }
            // A category with no films gets no key, so later lookups for it return null.
            if (subs3.size > 0) map[category] = subs3
        }
        val mapPostersFilm = mutableMapOf<MovieFilmCategory, ArrayList<NextToPlay>>()
        for ((key, value) in map) {
            val filmsPoster: ArrayList<NextToPlay> = ArrayList()
            for (film in value) {
                film?.let {
                    val nextToPlay = NextToPlay(film, film.obtainPostersMap)
                    filmsPoster.add(nextToPlay)
                }
            }
            mapPostersFilm[key] = filmsPoster
        }
        // With no categories, no LiveData is assigned.
        if (categories.size > 0) {
            // If the first category has no entry, the lookup is null and currentFilm becomes null.
            // Otherwise elementAt(0) needs at least one film that is neither scheduled nor
            // expired.
            currentFilm.value = mapPostersFilm[categories[0]].let { it?.filter { filmPoster -> !filmPoster.film.showInSchedule && !filmPoster.film.isExpired } }?.elementAt(0)
            // Passes the chosen film's contentfulId to the player, only when a film was chosen.
            if (currentFilm.value != null) player.changeNowViewing(currentFilm.value?.film?.contentfulId!!)
            // The map is assigned before currentCategory, so it is already in place when category
            // observers are notified. updateState runs last so that it sees the new film.
            movieNightFilmsCategoriesMap.value = mapPostersFilm
            currentCategory.value = categories[0]
            updateState()
        }
    }

    fun updateCurrenFilm(nextToPlay: NextToPlay) {
        currentFilm.value = nextToPlay
    }

    /**
     * Matches param against contentfulId first, then case-sensitively against simplifiedTitle. It
     * returns true on any match, even when that category is already current and
     * toggleCurrentCategory changes nothing.
     */
    fun searchForCategory(param: String): Boolean {
        var catc: MovieFilmCategory? = null
        for (cat in categories)
            if (cat.contentfulId.equals(param)) {
                catc = cat
                break
            }
        if (catc == null)
            for (cats in categories)
                if (cats.simplifiedTitle.equals(param, false)) {
                    catc = cats
                    break
                }

        catc?.let {
            this.toggleCurrentCategory(it)
            return true
        }
        return false
    }

    /**
     * Scans every film in every category for a match on contentfulId, on simplifiedTitle ignoring
     * case, or on vimeoId. The loop does not stop, so the last match wins.
     */
    fun searchForFilm(param: String): NextToPlay? {
        var filmToPlay: NextToPlay? = null
        movieNightFilmsCategoriesMap.value?.forEach { (_, value) ->
            for (film in value) {
                if (film.film.contentfulId.equals(param) || film.film.simplifiedTitle.equals(param, true) || film.film.vimeoId.equals(param)) filmToPlay = film
            }
        }
        filmToPlay?.let { toPlay ->
            val found = this.searchForCategory(toPlay.film.categoryId!!)
            if (found) {
                this.currentFilm.value = toPlay
            } else return null
        }
        return filmToPlay
    }

    fun observeCurrentFilm(lifecycleOwner: LifecycleOwner, observer: Observer<NextToPlay>) = currentFilm.observe(lifecycleOwner, observer)
    fun observeCurrentCategory(lifecycleOwner: LifecycleOwner, observer: Observer<MovieFilmCategory>) = currentCategory.observe(lifecycleOwner, observer)
    fun removeCurrentFilmObserver(observer: Observer<NextToPlay>) = currentFilm.removeObserver(observer)
    fun removeCurrentCategoryObserver(observer: Observer<MovieFilmCategory>) {
        currentCategory.removeObserver(observer)
    }
}
