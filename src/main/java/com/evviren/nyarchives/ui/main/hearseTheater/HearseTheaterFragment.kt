/*
 * Shows the movie night screen. The view model is obtained in onCreate, so it survives view
 * recreation. onViewCreated collects the containers, attaches NextToPlayObserver and
 * CategoryObserver, and then configures the model with a Koin-provided dependency. The public
 * methods below write the model's current film and category into the view; each one does nothing
 * when there is no view.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory
import com.evviren.nyarchives.ui.main.moviePlayer.MoviePlayer

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/** Adds a 16:9 movie player across the top of this ConstraintLayout. */
internal fun ViewGroup.addMoviePlayer(): MoviePlayer {
    // The layout params below are ConstraintLayout's, so the receiver must be a ConstraintLayout
    // for the constraints to apply.
    val player = MoviePlayer.create(context)
    // A size of 0 lets the constraints decide: the width spans start to end, and the height
    // follows from the 16:9 ratio.
    addView(player, ConstraintLayout.LayoutParams(0, 0).apply {
        dimensionRatio = "16:9"
        startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    })
    return player
}

/**
 * The movie night: the film now showing on the stage, the category buttons, the films of the
 * current category by subcategory and its schedule. Arguments "FilmId" and "FilmCategoryId" open
 * a film's details or a category.
 */
class HearseTheaterFragment : Fragment(), KoinComponent {

    /**
     * Set in onCreate, so it is ready before any view exists.
     */
    lateinit var viewModel: HearseTheaterModel
    /**
     * These views are found in onViewCreated and are null before then.
     */
    var buttonsContainer: ViewGroup? = null
    var listFilmsContainer: ViewGroup? = null
    var scheduleFilmListContainer: ViewGroup? = null
    var scheduleContainer: View? = null
    var buttonsRecycle: RecyclerView? = null
    val buttonCategoriesList: MutableList<MovieFilmCategory> = mutableListOf()
    var categoriesAdapter: CategoryButtonsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // fragment 1.1 has no default factory: an AndroidViewModel needs the application's.
        viewModel = ViewModelProviders.of(this, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application))
            .get(HearseTheaterModel::class.java)
        Analytics.reportView("Movie Night")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hearse_theater, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonsContainer = view.findViewById(R.id.buttons_container)
        listFilmsContainer = view.findViewById(R.id.list_films_container)
        scheduleFilmListContainer = view.findViewById(R.id.schedule_film_list_container)
        scheduleContainer = view.findViewById(R.id.schedule_container)
        buttonsRecycle = view.findViewById(R.id.buttons_recycle)
        // The observers are attached before configure. The dependency is taken from Koin, with its
        // type inferred from configure's parameter.
        viewModel.observeCurrentFilm(viewLifecycleOwner, NextToPlayObserver(this))
        viewModel.observeCurrentCategory(viewLifecycleOwner, CategoryObserver(this))
        viewModel.configure(get())
    }

    fun updateDetails() {
        // Safe calls make both updates do nothing once the view is gone.
        view?.findViewById<TextView>(R.id.category_title)?.text = viewModel.categoryTitle
        view?.findViewById<TextView>(R.id.category_description)?.text = viewModel.categoryDescription
    }

    fun updatePrincipalMoviePlayerUI() {
        // Without a current film, the title and the player are left as they are.
        val film = viewModel.currentFilm.value?.film ?: return
        view?.findViewById<TextView>(R.id.now_showing_title)?.text =
            "${getString(R.string.movie_night_now_showing)}: ${film.title}"
        view?.findViewById<ViewGroup>(R.id.principal_player_container)?.let { container ->
            container.removeAllViews()
            val player = container.addMoviePlayer()
            player.update(film.movieToPlay, film.isFree, film.isAvailableToPlay)
        }
    }

    fun createSubCategoryTitle(title: String?) {
        // The container is passed only for its layout params. The view is not attached until
        // addView below.
        val titleView = layoutInflater.inflate(R.layout.hearse_theater_subcategory_title, listFilmsContainer, false) as TextView
        // Films without a subcategory come after a blank title.
        titleView.text = title
        listFilmsContainer?.addView(titleView)
    }

    fun createRowItem(nextToPlay: NextToPlay) {
        // Inflated with no parent, so the layout params of the row's root element are dropped, and
        // addView gives it the container's defaults.
        val rowItem = View.inflate(context, R.layout.movie_film_item_row, null) as MovieRowItemView
        rowItem.showFilm(nextToPlay)
        // Each row gets its own listener, which opens that row's film.
        rowItem.listener = OnClickFilmItemRow()
        listFilmsContainer?.addView(rowItem)
    }

    fun runCurtainsAnimation() {
        // Posting on the view runs the runnable after the current layout pass. With no view it is
        // skipped. Once animateCurtainsOnce is true, no animation is posted.
        if (!viewModel.animateCurtainsOnce) view?.post(CurtainsAnimationRunnable(this))
    }

    inner class OnClickCategoryButton : HearseTheaterCategoryButton.OnClickCategoryButtonListener {
        override fun onClickButton(category: MovieFilmCategory) {
            // The model decides the new category. CategoryObserver then redraws the list.
            viewModel.toggleCurrentCategory(category)
        }
    }

    inner class OnClickFilmItemRow : MovieRowItemView.MovieFilmDetailsListener {
        override fun showFilmDetails(item: MovieRowItemView, nextToPlay: NextToPlay) {
            // Opens the details screen by the film's contentfulId, not by any other id.
            MovieFilmDetailsFragment.showForId(nextToPlay.film.contentfulId)
        }
    }
}
