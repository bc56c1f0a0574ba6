package com.evviren.nyarchives.ui.main.hearseTheater

import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes

/**
 * How many items of a layout fit side by side across the screen, and the even spacing that is
 * left around them.
 */
class ColumnQty(private val context: Context, @LayoutRes private val layoutId: Int) {

    fun calculateSpacing(): Int {
        val screenWidth = context.resources.displayMetrics.widthPixels
        val item = View.inflate(context, layoutId, null)
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val itemWidth = item.measuredWidth.coerceAtLeast(1)
        val columns = (screenWidth / itemWidth).coerceAtLeast(1)
        return ((screenWidth - columns * itemWidth) / (columns + 1)).coerceAtLeast(0)
    }
}
