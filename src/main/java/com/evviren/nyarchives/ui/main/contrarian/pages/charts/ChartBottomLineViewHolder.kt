/*
 * Holds the chart list's closing row, inflated from the bottom-line layout, and exposes its footer
 * text view for the caller to fill.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R

class ChartBottomLineViewHolder(view: View) : RecyclerView.ViewHolder( view ) {

    val footerText: TextView = view.findViewById( R.id.chart_footer_text )

    companion object {
        fun create(context: Context, parent: ViewGroup): ChartBottomLineViewHolder {
            // Inflates with attachToRoot false so the RecyclerView, not the parent, attaches the
            // row.
            val view = LayoutInflater.from( context ).inflate( R.layout.chart_recyclerview_item_bottom_line, parent, false )
            return ChartBottomLineViewHolder( view )
        }
    }

}
