/*
 * Feeds search elements into a RecyclerView, inflating a playlist_details_cell row for each and
 * forwarding row taps to onItemSelected.
 */
package com.evviren.nyarchives.ui.search

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R

class SearchAdapter(private var results: List<SearchElement>) : androidx.recyclerview.widget.RecyclerView.Adapter<SearchHolder>() {

    /**
     * Set by the owner; while it is null, taps on rows do nothing.
     */
    var onItemSelected: ((SearchElement) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder {
        val inflatedView = LayoutInflater.from(parent.context)
                .inflate(R.layout.playlist_details_cell, parent, false)

        return SearchHolder(inflatedView)
    }

    // With no results a single empty row is still shown
    override fun getItemCount(): Int = if (results.isNotEmpty()) results.size else 1

    override fun onBindViewHolder(holder: SearchHolder, position: Int) {
        // The placeholder row shown for an empty list is never bound, so it keeps the inflated
        // layout as is and has no click listener.
        if (results.isNotEmpty()) {
            val item = results[position]
            holder.bind(item)
            holder.itemView.setOnClickListener {
                onItemSelected?.invoke(item)
            }
        }
    }

}
