/*
 * A ConstraintLayout that holds a horizontally scrolling recycler and a calendar view. It keeps
 * the calendar's clip in step with scrolling and reports the date under the horizontal centre to
 * dateUpdateListener. Pinch gestures on the recycler go to a scale detector. The detector freezes
 * recycler scrolling, asks the view model to rescale, rebuilds the date range and re-centres on
 * the date captured when the pinch began. The deferred block in onFinishInflate sets the date
 * range once the width is measured, then scrolls to the current time it stored in the model.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.component1
import androidx.core.graphics.component2
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import org.jetbrains.anko.AnkoLogger
import java.util.Calendar
import java.util.Date

class Timeline(context: Context, attributes: AttributeSet) : ConstraintLayout(context, attributes), AnkoLogger {

    private var viewModel: TimelineViewModel? = null

    lateinit var recycler: TimelineRecycler

    lateinit var calendarView: TimelineCalendarView

    /**
     * Receives every touch event on the recycler through the touch listener set in
     * onFinishInflate, and uses them to detect pinches.
     */
    private var scaleListener: ScaleGestureDetector = ScaleGestureDetector(context, ScaleListener())
    /**
     * Becomes true when the user starts dragging and false when scrolling goes idle; the settling
     * state leaves it unchanged.
     */
    var isDragged: Boolean = false
        private set

    var dateUpdateListener: ((Date) -> Unit)? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        this.recycler = findViewById(R.id.timeline_recycler)
        this.calendarView = findViewById(R.id.timelineCalendarView)

        // Runs on each recycler scroll: it moves the calendar clip to the new scroll point, then
        // reports the centre date if the model can resolve one.
        this.recycler.scrollHandler = {
            this.calendarView.updateClipPosition(it)
            this.currentDate()?.let { this.dateUpdateListener?.invoke(it) }
        }

        this.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isDragged = true
                } else if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isDragged = false
                }
            }
        })

        this.recycler.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Returns false, so the recycler still handles the event itself and panning keeps
                // working alongside pinch detection.
                scaleListener.onTouchEvent(event)
                return false
            }})

        // Posted so it runs after layout, when this.width holds the measured width; every model
        // step is skipped if configureWithModel has not run by then.
        this.post {
            this.viewModel?.updateTimelineDates(this.width)
            this.viewModel?.currentDate = Calendar.getInstance().time

            this.calendarView.updateClipPosition(Point(this.recycler.scrollX, this.recycler.scrollY))
            this.recycler.adapter?.notifyDataSetChanged()

            this.viewModel?.currentDate?.let { this.scrollToDate(it, false) }
        }
    }

    /**
     * Needs onFinishInflate to have run first, because it uses the lateinit child views.
     */
    fun configureWithModel(timelineModel: TimelineViewModel) {
        this.calendarView.updateWithModel(timelineModel)
        this.recycler.configureWithModel(timelineModel)
        this.viewModel = timelineModel
    }

    //UTILS
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * The centre date when the pinch began; each onScale re-anchors to it, so the zoom stays
         * on that date; onScale's !! relies on onScaleBegin having set it.
         */
        var date: Date? = null

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            super.onScale(detector)
            // scaleFactor is relative to the last consumed event, hence relative = true; when
            // updateScale returns false, the detector keeps accumulating the factor.
            return updateScale(detector.scaleFactor, this.date!!, true)
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            super.onScaleEnd(detector)
            (this@Timeline.recycler.layoutManager as? TimelineLayoutManager)?.canScroll = true
        }

        /**
         * Turns off layout manager scrolling for the whole pinch so the finger movement does not
         * also pan; onScaleEnd turns it back on, and returning true lets onScale calls follow.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            super.onScaleBegin(detector)
            if(Log.isLoggable(this@Timeline.loggerTag, Log.INFO))
                Log.i(this@Timeline.loggerTag, "onScaleBegin = ${detector.scaleFactor}")
            this.date = this@Timeline.viewModel?.currentDate
            (this@Timeline.recycler.layoutManager as? TimelineLayoutManager)?.canScroll = false
            return true
        }
    }

    fun currentDate(): Date? {
        return this.viewModel?.dateForPoint(currentDatePosition())
    }

    /**
     * The centre x of a viewport-sized rectangle placed at the scroll position, which is the
     * scroll x plus half the width; x = 1000 with width 400 gives 1200, and y has no effect.
     */
    fun currentDatePosition(): Int {
        val (x,y) = this.recycler.scrollPosition
        val rect = Rect(x,y,x+this.width,y+this.height)
        return rect.centerX()
    }

    /**
     * Scrolls horizontally by the distance from the current centre to the date's position, so the
     * date lands at the centre; position 3000 with centre 1200 scrolls by 1800.
     */
    fun scrollToDate(date: Date, smooth: Boolean = true) {
        this.viewModel?.let {
            val position = it.positionForDate(date)
            val current = this.currentDatePosition()
            when (smooth) {
                true -> {
                    this.recycler.smoothScrollBy(position - current,0)
                }
                false -> this.recycler.scrollBy(position - current,0)
            }
        }
    }

    /**
     * Returns false when there is no model or the model rejects the scale. Otherwise it rebuilds
     * dates and items, puts the anchor date at the centre and sets it as the layout manager's
     * offset, then moves the calendar clip to the layout manager's horizontal offset.
     */
    private fun updateScale(scale: Float, date: Date, relative: Boolean = true): Boolean {
        this.viewModel?.let {
            if (it.scale(scale, relative)) {
                this.viewModel?.updateTimelineDates(this.recycler.width)
                this.recycler.adapter?.notifyDataSetChanged()
                val layoutManager = this.recycler.layoutManager as? TimelineLayoutManager
                if (layoutManager != null) {
                    this.scrollToDate(date, false)
                    layoutManager.setDateOffset(date)
                    this.calendarView.updateClipPosition(Point(layoutManager.horizontalOffset, 0))
                    this.calendarView.invalidate()
                    layoutManager.invalidate()
                }
                return true
            }
        }
        return false
    }

    fun updateToRestorePoint(restore: TimelineSaveState) {
        // Applies the saved zoom as an absolute value (relative = false) and re-centres on the
        // saved date.
        this.updateScale(restore.zoom, restore.date, false)
    }
}
