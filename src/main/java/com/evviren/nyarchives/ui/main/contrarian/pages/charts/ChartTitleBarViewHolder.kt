/*
 * Inflates the chart's column-headings row. ChartRecylerViewAdapter passes in a context wrapped in
 * the chart's theme, so the layout takes that theme's styling.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R

class ChartTitleBarViewHolder(view: View): RecyclerView.ViewHolder(view) {
    companion object {
        fun create(context: Context, parent: ViewGroup): ChartTitleBarViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.chart_recyclerview_item_title_bar, parent, false)
            return ChartTitleBarViewHolder(view)
        }
    }
}
