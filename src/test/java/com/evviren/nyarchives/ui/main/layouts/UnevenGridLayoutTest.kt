/*
 * Puts UnevenGridLayout in a bare RecyclerView with three items of at least 50 px each, set to
 * tags 0, 1, 0. It measures and lays the view out by hand at 216 by 600 px, then scrolls 80 px
 * down and back up. After each scroll the layout's verticalOffset must still be 0, which shows the
 * layout clamps scrolling when its content is shorter than the view.
 */
package com.evviren.nyarchives.ui.main.layouts

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.utils.ColumnMetrics

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** UnevenGridLayout in a RecyclerView of its own, as no screen uses it yet. */
@RunWith(RobolectricTestRunner::class)
class UnevenGridLayoutTest {
    @Test
    fun contentShorterThanTheViewDoesNotScroll() {
        // The layout is kept in a variable so that verticalOffset can be read after each scroll.
        val layout = UnevenGridLayout(ColumnMetrics(2, 3, 100, 8))
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        recycler.layoutManager = layout
        recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 3
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context).apply { minimumHeight = 50 }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // position % 2 gives the three items the tags 0, 1, 0.
                holder.itemView.tag = position % 2
            }
        }
        // The view is attached to no window, so measure and layout are called directly; without
        // them no children would be laid out and the scroll would have nothing to move.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(216, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 216, 600)

        // Three items end at 120 px in a view 600 px high: scrolling either way leaves them in place.
        recycler.scrollBy(0, 80)
        // An offset of 0 means the downward scroll was refused.
        assertEquals(0, layout.verticalOffset)
        recycler.scrollBy(0, -80)
        // Scrolling up from the top is refused as well.
        assertEquals(0, layout.verticalOffset)
    }
}
