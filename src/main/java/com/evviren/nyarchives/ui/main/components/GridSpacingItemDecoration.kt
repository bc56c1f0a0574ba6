/*
 * Gives each grid item offsets so that every column gutter and both outer edges equal one padding.
 * Each column's left and right shares are split in proportion to its index. Items whose adapter
 * position is unknown get zero offsets.
 */
package com.evviren.nyarchives.ui.main.components

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.utils.ColumnMetrics

class GridSpacingItemDecoration(private val spanCount: Int, var columnMetrics: ColumnMetrics) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position >= 0 && parent.context != null) {
            val column = position % spanCount
            // With 3 columns and padding 30, column 0 gets 30/10, column 1 gets 20/20 and column 2
            // gets 10/30. Each inner gap therefore sums to 30.
            outRect.left = columnMetrics.padding - (column * columnMetrics.padding / spanCount)
            outRect.right = (column + 1) * columnMetrics.padding / spanCount
            // Only the first row gets a top offset; bottom offsets alone separate the later rows.
            if (position < spanCount) {
                outRect.top = columnMetrics.padding
            }
            outRect.bottom = columnMetrics.padding
        } else {
            outRect.left = 0
            outRect.right = 0
            outRect.top = 0
            outRect.bottom = 0
        }
    }
}
