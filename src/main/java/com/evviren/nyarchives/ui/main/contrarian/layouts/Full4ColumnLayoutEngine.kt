/*
 * Lays columns out as the standard engine does, but stretches the fifth column to the full width
 * and moves the left column beneath the first column component.
 */
package com.evviren.nyarchives.ui.main.contrarian.layouts

import android.graphics.Rect

import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.ui.main.contrarian.ArticleScrollView
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianColumnComponent

class Full4ColumnLayoutEngine(view: ArticleScrollView) : StandardLayoutEngine(view) {
        override fun frameForColumn(column: ContrarianColumnComponent, lastFrame: Rect): Rect {
            // If the view is gone, the previous frame comes back unchanged.
            val articleScrollView = ourView.get() ?: return lastFrame
            val frame = super.frameForColumn(column, lastFrame)
            if (column.column.id == NewsStyle.Column.Fifth) {
                // The right edge is the full width less one spacing, measured from the left edge:
                // with left 20, fullWidth 1000 and spacing 20, right is 1000.
                frame.right = frame.left + metrics.fullWidth - metrics.spacing
            } else if (column.column.id == NewsStyle.Column.Left) {
                // The left column sits below the first column
                val firstColumn = articleScrollView.columnComponents.first()
                val width = frame.width()
                frame.left = firstColumn.frame.left
                frame.right = frame.left + width
                frame.top = firstColumn.frame.bottom
            }
            return frame
        }
    }
