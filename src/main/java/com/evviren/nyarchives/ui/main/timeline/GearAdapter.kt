package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The gear strip under the year list: endless cells, one gear tile wide, that move only as the
 * year list's scroll is mirrored onto them.
 */
class GearAdapter(private val drawable: Drawable, private val context: Context) : RecyclerView.Adapter<GearAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = Int.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(YearGearView(context, null).apply {
        layoutParams = RecyclerView.LayoutParams(drawable.intrinsicWidth, ViewGroup.LayoutParams.MATCH_PARENT)
    })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }
}
