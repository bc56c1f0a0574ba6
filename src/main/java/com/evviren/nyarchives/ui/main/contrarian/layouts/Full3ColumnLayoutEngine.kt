/*
 * Lays columns out as the standard engine does, but moves the fourth column beneath the center
 * column, keeping the width the base calculation gave it.
 */
package com.evviren.nyarchives.ui.main.contrarian.layouts

import android.graphics.Rect

import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.ui.main.contrarian.ArticleScrollView
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianColumnComponent

class Full3ColumnLayoutEngine(view: ArticleScrollView) : StandardLayoutEngine(view) {
        override fun frameForColumn(column: ContrarianColumnComponent, lastFrame: Rect): Rect {
            // If the view is gone, the previous frame comes back unchanged.
            val articleScrollView = ourView.get() ?: return lastFrame
            val frame = super.frameForColumn(column, lastFrame)
            if (column.column.id == NewsStyle.Column.Fourth) {
                // The fourth column sits below the center column
                val centerColumn = articleScrollView.columnComponents.first { it.column.id == NewsStyle.Column.Center }
                val width = frame.width()
                frame.top = centerColumn.frame.bottom
                frame.left = centerColumn.frame.left
                frame.right = frame.left + width
            }
            return frame
        }
    }
