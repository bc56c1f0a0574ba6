/*
 * RecyclerView for the timeline that installs TimelineLayoutManager and TimelineAdapter for a
 * model, tells scrollHandler the manager's horizontalOffset whenever it changes, and treats a
 * touch that ends at the scroll position where it began as a click. Until configureWithModel runs,
 * scrollPosition stays at 0 because the layout manager is not a TimelineLayoutManager.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class TimelineRecycler(context: Context, attributes: AttributeSet?)
    : RecyclerView(context, attributes) {
    var scrollHandler: ((Point)->Unit)? = null
    private var scrolling = false
    var touchedPosition = Point(0, 0)

    private var oldPosition = Point(0, 0)
    /**
     * A new Point each call; only x is filled, from horizontalOffset, so y is always 0.
     */
    val scrollPosition: Point
        get() {
            val scrollPosition = Point(0, 0)
            val layoutManager = (layoutManager as? TimelineLayoutManager)
            layoutManager?.let { scrollPosition.x = it.horizontalOffset }
            return scrollPosition
        }


    fun configureWithModel(viewModel: TimelineViewModel) {
        this.layoutManager = TimelineLayoutManager(viewModel)
        adapter = TimelineAdapter(viewModel, context)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        // Point compares by value, so the handler fires only when the offset moved; oldPosition is
        // updated only when a handler is set.
        if (scrollPosition != oldPosition) {
            scrollHandler?.let {
                it.invoke(scrollPosition)
                oldPosition = scrollPosition
            }
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * The position is recorded on ACTION_DOWN so ACTION_UP can tell a tap from a drag; returning
     * true claims every touch event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_DOWN) {
            touchedPosition = scrollPosition
        }

        if (event.action == MotionEvent.ACTION_UP && scrollPosition == touchedPosition) {
            performClick()
        }

        return true
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        scrolling = state == SCROLL_STATE_SETTLING || state == SCROLL_STATE_DRAGGING
    }
}
