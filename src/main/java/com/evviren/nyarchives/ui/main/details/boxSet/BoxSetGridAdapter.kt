/*
 * Feeds a grid with one square image per timeline item, loading each item's asset url through
 * Glide. getItem and getItemId return placeholders, so only the count and views matter.
 */
package com.evviren.nyarchives.ui.main.details.boxSet

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.evviren.nyarchives.data.TimelineItem

class BoxSetGridAdapter(
        private val context: Context,
        var cellSize: Int,
        private val itemList: List<TimelineItem>) : BaseAdapter() {

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(item: Int): Any? {
        return null
    }

    override fun getItemId(item: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertedView: View?, parent: ViewGroup): View {
        // Recycled views are reused as they are, so changing cellSize later affects only newly
        // created cells.
        val view:ImageView = convertedView as ImageView? ?: ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(cellSize, cellSize)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        Glide.with(context)
            .load(itemList[position].asset.url)
            .into(view)

        return view
    }
}
