/*
 * Holds the chart list's header row: create inflates the header-image layout, and the constructor
 * puts the given drawable resource into its image once, when the holder is built.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R

class ChartHeaderViewHolder(view: View, headerImageResourceId: Int) : RecyclerView.ViewHolder( view ) {

    /**
     * Nullable because findViewById returns null when the layout has no such id; the init block
     * then skips setting the image.
     */
    val headerImage: ImageView? = view.findViewById( R.id.headerImage )

    init {
        // Set the header image
        headerImage?. setImageResource( headerImageResourceId )
    }

    companion object {
        fun create(context: Context, parent: ViewGroup, headerId: Int): ChartHeaderViewHolder {
            val view = LayoutInflater.from( context ).inflate( R.layout.chart_recyclerview_item_header_image, parent, false )
            return ChartHeaderViewHolder( view, headerId )
        }
    }


}
