package com.evviren.nyarchives.ui.main.hearseTheater

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.utils.Screen

/**
 * Rebuilds the category buttons and the film lists for the current category on each post.
 */
class CategoryRefreshRunnable(private val observer: CategoryObserver) : Runnable {

    override fun run() {
        // Update screen
        observer.fragment.updateDetails()

        /*
            Categories go to the recycler view if there are more than two,
            otherwise they are shown as buttons.
            Films are listed only for the selected category.
        */

        var filmMatch : NextToPlay?

        // 1. fill all films and lists
        val categoryFilmsMap = observer.fragment.viewModel.movieNightFilmsCategoriesMap.value
        // A null category map throws here, before any view is cleared.
        val categoriesQty = categoryFilmsMap?.size ?: throw NullPointerException()

        // 2. if there is requested args exec action
        val requestedFilmId = observer.fragment.arguments?.get("FilmId")
        val requestedCategoryId = observer.fragment.arguments?.get("FilmCategoryId")

        // A requested film id wins over a category id. Both arguments are removed afterwards, so
        // later refreshes don't repeat the request.
        if ((requestedCategoryId != null) || (requestedFilmId != null)) {

            if (requestedFilmId != null) {
                // The argument must be a String; any other type throws ClassCastException.
                filmMatch = observer.fragment.viewModel.searchForFilm(requestedFilmId as String)
                filmMatch?.let {
                    it.film?.contentfulId?.let { contentfulId  ->
                        MovieFilmDetailsFragment.showForId(contentfulId)
                    }
                }
            } else if (requestedCategoryId != null) {
                observer.fragment.viewModel.searchForCategory(requestedCategoryId as String)
            }
            observer.fragment.arguments?.remove("FilmId")
            observer.fragment.arguments?.remove("FilmCategoryId")
        }

        // One-based scroll target: the category at index 2 gives position 3. It stays 0 when no
        // category matches.
        var currentPosition = 0

        // If there are less than three category show all of them normally
        observer.fragment.buttonsContainer?.removeAllViews()
        // Cleared on every run, so repeated refreshes don't duplicate entries.
        observer.fragment.buttonCategoriesList.clear()          // Clear list to fill with new category values

        observer.fragment.viewModel.movieNightFilmsCategoriesMap.value?.onEachIndexed { itemIndex, (category, categoryFilms) ->
            if (categoriesQty > 2) {
                observer.fragment.buttonCategoriesList.add(category)
            } else {
                val categoryButton = View.inflate(
                    observer.fragment.context,
                    R.layout.hearse_theater_category_button,
                    null
                ) as HearseTheaterCategoryButton

                var selected = false
                // A null current category or id leaves the button unselected.
                if (category.contentfulId.equals(observer.fragment.viewModel.currentCategory.value?.contentfulId)) {
                    selected = true
                }

                categoryButton.setupButton(
                    category,
                    selected,
                    observer.fragment.OnClickCategoryButton(),
                    Screen(observer.fragment.activity!!).width
                )

                observer.fragment.buttonsContainer?.addView(categoryButton)
            }

            if (observer.fragment.viewModel.currentCategory.value?.contentfulId?.equals(category.contentfulId)!!) {
                currentPosition = itemIndex + 1

                // 1. Clean principal lists
                observer.fragment.listFilmsContainer?.removeAllViews()
                observer.fragment.scheduleFilmListContainer?.removeAllViews()

                // 2. Create filmLists
                    // a. Films for the row list, outside of the schedule
                val nonShowableFilms = categoryFilms.filter {
                    !it.film.showInSchedule && !it.film.isExpired
                    // showInSchedule show it in schedule even when expired
                }
                    // b. showable list
                val showableFilms = categoryFilms.filter {
                    it.film.showInSchedule
                }

                // Films without a subcategory id. The sizes differ only when some row film has a
                // subcategory, so the subcategory pass is skipped otherwise.
                val nonSpecialFilms = nonShowableFilms.filter {
                    it.film.subCategoryId.isNullOrEmpty()
                }

                // 3. Check if there are subcategories in this category
                // on not showable movies showed outside of the schedule
                // if there are items && there are > 0 subcategories on movieNightModel
                if (nonSpecialFilms.size != nonShowableFilms.size) {
                    for (subCategory in observer.fragment.viewModel.subCategories) {
                        val subCategoryFilms = nonShowableFilms.filter {
                            // The id match is case-sensitive. A subcategory with no matching films
                            // gets no title.
                            it.film.subCategoryId.equals(subCategory.contentfulId, false)
                        }
                        if (subCategoryFilms.isNotEmpty()) {
                            observer.fragment.createSubCategoryTitle(subCategory.title)
                            for (film in subCategoryFilms) {
                                observer.fragment.createRowItem(film)
                            }
                        }
                    }
                }
                if (nonSpecialFilms.isNotEmpty()) {
                    // The group without a subcategory gets a null title and is placed after all
                    // subcategory groups.
                    observer.fragment.createSubCategoryTitle(null)
                    for (specialFilm in nonSpecialFilms) {
                        observer.fragment.createRowItem(specialFilm)
                    }
                }

                // 4. Fill the schedule list
                if (showableFilms.isNotEmpty()) {

                    // Show schedule if there are items
                    observer.fragment.scheduleContainer?.visibility = View.VISIBLE

                    // Load schedule list with new items
                    // reverse the order to load up to down properly.
                    for (index in showableFilms.lastIndex downTo 0){
                        val rowItem = View.inflate(
                            observer.fragment.context,
                            R.layout.movie_film_item_row,
                            null
                        ) as MovieRowItemView
                        rowItem.showFilm(showableFilms[index])
                        rowItem.listener = observer.fragment.OnClickFilmItemRow()
                        observer.fragment.scheduleFilmListContainer?.addView(rowItem)
                    }
                } else {
                    // Hide schedule if there are no items
                    observer.fragment.scheduleContainer?.visibility = View.GONE
                }
            }
        }

        // Set up the categories recycler view once,
        // then scroll to the current position
        if (observer.fragment.buttonsRecycle?.adapter == null) {
            if (observer.fragment.buttonCategoriesList.size <= 2 && observer.fragment.buttonCategoriesList.size > 0) {
                // intialize recycle view
                val columnQty =
                    ColumnQty(observer.fragment.context!!, R.layout.hearse_theater_category_button)
                observer.fragment.buttonsRecycle?.addItemDecoration(
                    GridSpacingItemDecoration(
                        columnQty.calculateSpacing()
                    )
                )
                observer.fragment.buttonsRecycle?.setHasFixedSize(true)
            }

            // toList hands the adapter a copy, so later clears of buttonCategoriesList do not
            // reach it.
            observer.fragment.categoriesAdapter =
                CategoryButtonsAdapter(
                    observer.fragment.buttonCategoriesList.toList(),
                    observer.fragment.viewModel
                )

            val gridLayoutManager =
                LinearLayoutManager(observer.fragment.context, RecyclerView.HORIZONTAL, false)

            observer.fragment.buttonsRecycle?.layoutManager = gridLayoutManager
            // The adapter is set only on the first run, so the curtains animation starts at most
            // once per recycler.
            observer.fragment.buttonsRecycle?.adapter = observer.fragment.categoriesAdapter

            // Launch curtains animation
            observer.fragment.runCurtainsAnimation()
        }
        // Runs on every refresh, even when the adapter was set up earlier.
        observer.fragment.buttonsRecycle?.smoothScrollToPosition(currentPosition)
    }
}
