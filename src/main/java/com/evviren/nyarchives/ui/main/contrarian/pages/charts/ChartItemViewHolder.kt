/*
 * Holds one chart track row; create casts the inflated layout to ChartRecyclerViewRowItem, and
 * bind hands a ChartPosition to that row's display.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R

class ChartItemViewHolder(val view: ChartRecyclerViewRowItem) : RecyclerView.ViewHolder( view ) {

    fun bind(chartPosition: ChartPosition) {
        view.display( chartPosition )
    }

    companion object {
        fun create(context: Context, parent: ViewGroup): ChartItemViewHolder {
            // The cast throws ClassCastException unless the layout's root view is a
            // ChartRecyclerViewRowItem.
            val view = LayoutInflater.from( context ).inflate( R.layout.chart_recyclerview_item_track, parent, false ) as ChartRecyclerViewRowItem
            return ChartItemViewHolder( view )
        }
    }
}
