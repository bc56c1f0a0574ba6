/*
 * Lays out timeline items for a RecyclerView on one horizontal axis in timeline pixels, where an
 * item's x is its days since visibleStartDate times daySpacing. Frames for all items are computed
 * into itemFrames by preCalucateFrames, which runs whenever the frame count differs from
 * itemCount; invalidate clears them to force that. Each layout or scroll pass scraps every child
 * and re-adds only those whose frame meets the window starting at horizontalOffset, shifted left
 * by that offset. scrollHorizontallyBy keeps horizontalOffset within 0 to totalWidth minus width
 * and returns the distance actually moved, letting RecyclerView stop at either end.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.graphics.Rect
import android.util.Log
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.extensions.daysBetween

import java.util.Date

import kotlin.math.min

class TimelineLayoutManager(var timelineModel: TimelineViewModel): RecyclerView.LayoutManager() {
    /**
     * Left edge of the visible window in timeline pixels.
     */
    var horizontalOffset = 0
    /**
     * Indexed by adapter position, in the same order as the model's items.
     */
    private var itemFrames = ArrayList<Rect>()

    var canScroll = true

    fun invalidate() {
        itemFrames.clear()
    }

    /**
     * Centers the date in the view: 100 days at daySpacing 20 in a 1000 px view gives 2000 - 500 =
     * 1500.
     */
    fun setDateOffset(date: Date) {
        horizontalOffset = daysBetween(timelineModel.visibleStartDate, date) *
                timelineModel.daySpacing - width / 2
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(timelineModel.totalWidth, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams {
        val params = super.generateLayoutParams(lp)
        params.width = timelineModel.totalWidth

        return params
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        if (state == null || recycler == null) return

        if (itemCount == 0) {
            detachAndScrapAttachedViews(recycler)
        }
        // Pre-layout with no children has nothing to animate from, so it is skipped.
        if (childCount == 0 && state.isPreLayout) {
            return
        }

        if (itemFrames.size != itemCount) {
            preCalucateFrames()
        }

        layoutVisibleChildren(recycler, state)
    }

    private fun layoutVisibleChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)

        var viewIndex = 0

        val visibleRect = Rect(horizontalOffset, 0, horizontalOffset+ width, height)
        val location = horizontalOffset

        // viewIndex advances for every frame, so the adapter position stays equal to the frame
        // index even when frames are skipped.
        for (frame in itemFrames) {
            if (Rect.intersects(frame, visibleRect)) {
                // Grab a view from recycler
                val view = recycler.getViewForPosition(viewIndex)
                addView(view)
                // Subtracting the offset converts timeline x into coordinates within the
                // RecyclerView.
                layoutDecorated(view, frame.left- location, frame.top, frame.right - location,
                        frame.bottom)
            }
            viewIndex++
        }
    }

    override fun canScrollHorizontally(): Boolean {
        return canScroll
    }
    override fun canScrollVertically(): Boolean {
        return false
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        var scrollDistance = dx
        val totalItemWidth = timelineModel.totalWidth
        if (state == null || recycler == null) return 0

        when {
            // Example: offset 100 and dx -300 move only -100 and pin the offset at 0.
            scrollDistance + horizontalOffset < 0 -> {
                scrollDistance = -horizontalOffset
                horizontalOffset = 0
            }
            // Example: totalWidth 5000, width 1000, offset 3900 and dx 300 move only 100 and pin
            // the offset at 4000.
            scrollDistance + horizontalOffset > totalItemWidth - width -> {
                scrollDistance = totalItemWidth - width - horizontalOffset
                horizontalOffset = totalItemWidth - width
            }
            else -> horizontalOffset += scrollDistance
        }

        layoutVisibleChildren(recycler, state)

        // Date arithmetic
        val date = timelineModel.dateForPoint(horizontalOffset)

        Log.i("Info", "Scrolling " + date)

        return scrollDistance
    }

    private fun preCalucateFrames() {
        val framesPrecalculated = ArrayList<Rect>()
        // Room above the month bar minus one month tick and a 10 px margin; height 1000, bar 60
        // and monthHeight 40 give 500 - 30 - 40 - 10 = 420, which the 400 cap cuts to 400.
        val totalVerticalMonthOffset = (height / 2) - timelineModel.monthBarHeight / 2 - timelineModel.monthHeight - 10
        val maxItemSize = 400 // Set a max px size to use
        val verticalStartPosition = (height - timelineModel.monthBarHeight) /2

        // With no item list yet, the old frames are kept.
        val items = timelineModel.items.value ?: return // List of timelineItems

        val itemSize = min(totalVerticalMonthOffset, maxItemSize)

        // Row centers sit halfway between the view's edges and the bar: height 1000 and bar 60
        // give 470 / 2 = 235 for the top row and 765 for the bottom row.
        val startCoordinate = verticalStartPosition / 2
        val bottomCoordinate = height - startCoordinate

        items.forEach {
            val horizontalLocation = daysBetween(timelineModel.visibleStartDate,
                    it.timelineObject.timelineDate) * timelineModel.daySpacing
            var verticalLocation = bottomCoordinate
            // Items typed "album" take the top row; all others take the bottom row.
            if (it.timelineObject.type == "album") {
                verticalLocation = startCoordinate
            }

            framesPrecalculated.add(Rect(horizontalLocation - itemSize / 2, verticalLocation -
                    itemSize / 2, horizontalLocation + itemSize /2,
                    verticalLocation + itemSize / 2))
        }

        itemFrames = framesPrecalculated
    }
}
