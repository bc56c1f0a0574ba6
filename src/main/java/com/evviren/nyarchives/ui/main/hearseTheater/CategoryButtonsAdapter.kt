/*
 * Binds film categories to HearseTheaterCategoryButton rows and marks as active the one whose
 * contentfulId matches the view model's current category. A click hands the category to the view
 * model's toggleCurrentCategory and then rebinds every row, so the active styling follows the new
 * selection.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory

/**
 * Adapter that manages the buttons that display on the Hearse Theater page.
 */
class CategoryButtonsAdapter(list: List<MovieFilmCategory>, viewModel: HearseTheaterModel) :
    RecyclerView.Adapter<CategoryButtonsAdapter.ViewHolder>() {
    var items: List<MovieFilmCategory> = list
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var viewModel: HearseTheaterModel? = viewModel

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.hearse_theater_category_button, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The inflated layout's root must be a HearseTheaterCategoryButton, or this cast throws.
        val button = holder.itemView as HearseTheaterCategoryButton
        // With no view model or no current category the comparison is against null, so a row is
        // active only if its own contentfulId is null too.
        button.setupButton(
            items[position],
            items[position].contentfulId == this.viewModel?.currentCategory?.value?.contentfulId,
            OnClickCategoryButton()
        )
    }

    inner class OnClickCategoryButton : HearseTheaterCategoryButton.OnClickCategoryButtonListener {
        override fun onClickButton(category: MovieFilmCategory) {
            // Throws if viewModel has been set to null.
            viewModel!!.toggleCurrentCategory(category)
            this@CategoryButtonsAdapter.notifyDataSetChanged()
        }
    }
}
