package com.evviren.nyarchives.ui.main.layouts

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.utils.ColumnMetrics

/**
 * An implementation of RecyclerViews LayoutManager that is similar to GridViews in Android, but
 * adapts to the heights of the children.
 * There is currently NO support for sizes other than 1xWIDTH.
 */
class UnevenGridLayout(private val metrics: ColumnMetrics) : RecyclerView.LayoutManager() {
    var spans = mutableListOf<Span>()

    // The frames for each child
    var frames = mutableListOf<Rect>()

    // the vertical scroll offset of the recyclerviews content
    var verticalOffset = 0

    init {
        for (i in 0..metrics.columnCount) {
            spans.add(Span())
        }
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams) = RecyclerView.LayoutParams(lp)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        if (state == null || recycler == null) {
            // Nothing to do here
            return
        }

        if (itemCount == 0) {
            /**
             * This is empty, clear all attached views
             */
            detachAndScrapAttachedViews(recycler)
        }

        if (childCount == 0 && state.isPreLayout) {
            return
        }

        // Frames are rebuilt only here; scrolling reuses them and changes nothing but
        // verticalOffset.
        if (state.isMeasuring || state.didStructureChange()) {
            // Clear all the current views, because the structure changed
            detachAndScrapAttachedViews(recycler)

            // Clear our all the frames, the items might have been shuffled
            spans.forEach { it.frames.clear() }
            frames.clear()

            var cumulatedHeight = Rect()

            // Prefetch the frames
            for (i in 0 until state.itemCount) {
                // Every item is bound and measured once, so the cost grows with item count.
                val view = recycler.getViewForPosition(i)
                if (view != null) {
                    view.measure(View.MeasureSpec.makeMeasureSpec(metrics.columnWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    val height = view.measuredHeight

                    // The view's tag holds the index of the column it belongs to
                    val spanNumber = view.tag as Int
                    val previous = spans[spanNumber].frames.lastOrNull()
                            ?: Rect()

                    val frame =  Rect()
                    // Example: padding 8, columnWidth 100, spanNumber 1 gives left 16 + 100 = 116
                    // and right 216.
                    frame.left = metrics.padding * (spanNumber + 1) + metrics.columnWidth * spanNumber
                    frame.right = frame.left + metrics.columnWidth
                    // The first frame in a column stacks on an empty Rect, so its top is 10.
                    frame.top = previous.bottom + 10
                    frame.bottom = (frame.top + height)

                    // Stack the frame below the previous one in its column
                    spans[spanNumber].frames.add(frame)

                    // Remember the frame for this position
                    frames.add(frame)

                    // The view was only needed for its height, so it goes back to the pool.
                    recycler.recycleView(view)
                }
            }

            setMeasuredDimension(width, cumulatedHeight.bottom)
        }
        layoutVisibleChildren(recycler, state)
    }

    private fun layoutVisibleChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // All children are scrapped and re-added on every pass, including each scroll step.
        detachAndScrapAttachedViews(recycler)
        var i = 0
        // Frames are in content coordinates, so the visible window is shifted by verticalOffset.
        val visibleRect = Rect(0, verticalOffset, width, verticalOffset + height)
        frames.forEach {
            if (Rect.intersects(it, visibleRect)) {
                // i counts every frame, so it stays equal to the adapter position.
                val view: View = recycler.getViewForPosition(i)
                view.measure(View.MeasureSpec.makeMeasureSpec(metrics.columnWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

                addView(view)
                layoutDecoratedWithMargins(
                        view,
                        it.left,
                        it.top - verticalOffset,
                        it.right,
                        it.bottom - verticalOffset)
            }
            i++
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        if (recycler == null || state == null) {
            return 0
        }
        // Keep scroll amount in bounds
        if (frames.size > 0) {
            // The tallest column ends the content; shorter content than the view does not scroll.
            val maxHeight = maxOf(frames.maxOf { it.bottom }, height)

            // Example: offset 50 and dy -80 give delta -50; maxHeight 1000, height 600, offset 380
            // and dy 50 give delta 20.
            val delta = when {
                verticalOffset + dy < 0 -> {
                    -verticalOffset
                }
                verticalOffset + dy > (maxHeight - height) -> {
                    (maxHeight - height) - verticalOffset
                }
                else -> {
                    dy
                }
            }
            verticalOffset += delta
            layoutVisibleChildren(recycler, state)

            // RecyclerView treats this return value as the distance actually scrolled.
            return delta
        } else {
            return 10
        }
    }

    override fun canScrollHorizontally() = false

    override fun canScrollVertically() = true

    override fun isAutoMeasureEnabled() = true

    class Span {
        var frames = mutableListOf<Rect>()
    }
}
