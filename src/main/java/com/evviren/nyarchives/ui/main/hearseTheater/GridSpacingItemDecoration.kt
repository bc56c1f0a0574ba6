package com.evviren.nyarchives.ui.main.hearseTheater

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The same spacing before each item of a one-row list and after its last one.
 */
class GridSpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = spacing
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) outRect.right = spacing
    }
}
