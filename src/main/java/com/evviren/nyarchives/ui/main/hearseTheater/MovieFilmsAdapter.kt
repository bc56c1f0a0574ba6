/*
 * Feeds a RecyclerView of NextToPlay entries: each row inflates movie_film_item_row and hands its
 * entry to MovieRowItemView.showFilm. Replacing the list, by assignment or through refreshData,
 * redraws every row.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R

class MovieFilmsAdapter(list: List<NextToPlay>, viewModel: HearseTheaterModel) : RecyclerView.Adapter<MovieFilmsAdapter.ViewHolder>() {

    var items: List<NextToPlay> = list
        set(value) {
            field = value
            // notifyDataSetChanged rebinds every row, even rows whose entry is unchanged.
            this.notifyDataSetChanged()
        }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun refreshData(list: List<NextToPlay>) {
        items = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.movie_film_item_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The layout's root must be a MovieRowItemView; any other root makes this cast throw
        // ClassCastException.
        val movieRowItemView = holder.itemView as MovieRowItemView
        movieRowItemView.showFilm(items[position])
    }

    override fun getItemCount() = items.size

}
