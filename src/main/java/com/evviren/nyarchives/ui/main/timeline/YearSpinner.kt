/*
 * A horizontal year picker built from two RecyclerViews: a year strip that the user drags, and a
 * gear strip that ignores touches and is scrolled by the same pixel deltas as the year strip.
 * configure must run after inflation. It stores the view model and installs the year adapter, then
 * posts the remaining setup: recalculating the adapter, attaching the snap helper and jumping to
 * the model's current year. When a user drag settles, the tag of the child under the centre
 * becomes currentYear and is reported to yearChangedListener, but only if it lies within the
 * model's start and end years.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.extensions.year
import com.evviren.nyarchives.utils.DisplayUtils
import org.jetbrains.anko.AnkoLogger
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class YearSpinner(context: Context, attributes: AttributeSet?) : ConstraintLayout(context, attributes), KoinComponent, AnkoLogger
{
    // Stays 0 until the block posted by configure runs.
    var currentYear = 0
        private set

    // Fired only from the drag-settle path, not by setCurrentYear or gotoInitialYear.
    var yearChangedListener : ((Int)->Unit)? = null
    // Null until configure runs; while it is null, the scroll listener returns early and both snap
    // hooks leave their input unchanged.
    private var timelineModel : TimelineViewModel? = null

    var spinnerView : RecyclerView? = null
    var yearRecycler : RecyclerView? = null

    // Once the fields are cleared, every method that reaches the strips through them does nothing.
    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        this.spinnerView?.adapter = null
        this.yearRecycler?.adapter = null
        this.spinnerView = null
        this.yearRecycler = null
    }
    override fun onFinishInflate()
    {
        super.onFinishInflate()
        val spinner     = this.findViewById<RecyclerView>(R.id.year_gear_view)
        val recycler    = this.findViewById<RecyclerView>(R.id.timeline_year_recycler)
        this.spinnerView = spinner
        this.yearRecycler = recycler

        // The fields are assigned before setupGear runs, because setupGear reads spinnerView.
        recycler.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        setupGear()

        val trigger : RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener()
        {
            // Separates user drags from programmatic scrolls; smoothScrollBy and scrollBy never
            // enter DRAGGING, so they never report a year.
            var dragging = false
            override fun onScrolled(recyclerView: RecyclerView, dx : Int, dy : Int)
            {
                super.onScrolled(recyclerView, dx, dy)
                // Passes the same pixel delta on to the gear strip so the two stay in step.
                this@YearSpinner.spinnerView?.scrollBy(dx, dy)
            }

            override fun onScrollStateChanged(view : RecyclerView, newState : Int)
            {
                super.onScrollStateChanged(view, newState)
                // Before configure this returns even for DRAGGING, so a drag started then is never
                // recorded.
                val model = timelineModel ?: return
                when(newState)
                {
                    RecyclerView.SCROLL_STATE_DRAGGING -> dragging = true
                    RecyclerView.SCROLL_STATE_IDLE ->
                    {
                        if (dragging)
                        {
                            val center = view.findChildViewUnder(view.width / 2f, view.height / 2f)
                            if (center != null)
                            {
                                // A missing or non-Int tag becomes 0, which the range check
                                // rejects unless the start year is 0 or below.
                                val year = center.tag as? Int ?: 0
                                // Example: with a range of 1990 to 2000, a centre year of 2003 is
                                // ignored and currentYear keeps its value.
                                if (year != this@YearSpinner.currentYear && year >= model.startDate.year() && year <= model.endDate.year())
                                {
                                    this@YearSpinner.currentYear = year
                                    this@YearSpinner.yearChangedListener?.invoke(year)
                                }
                            }
                        }
                        // Reset on every idle, whether or not a year was reported.
                        dragging = false
                    }
                }
            }
        }

        recycler.addOnScrollListener(trigger)
    }

    fun setupSnapHelper()
    {
        val recycler = this.yearRecycler ?: return
        val snapper = YearSpinnerSnapHelper()
        // attachToRecyclerView refuses a RecyclerView that already has a fling listener, so
        // clearing it lets configure run more than once.
        recycler.onFlingListener = null
        // Redirects the snap target back into the view model's year range
        snapper.findViewHelper = {view->
            val model = this@YearSpinner.timelineModel
            val yearFinalView : View? = if (model != null)
            {
                val yearTag         = view.tag as? Int ?: 0
                val yearAdapter     = this@YearSpinner.yearRecycler?.adapter as? TimelineYearAdapter

                val manager         = this@YearSpinner.yearRecycler?.layoutManager
                if (manager != null && yearAdapter != null)
                {
                    // Child indices count from the first laid-out child, so subtracting its year
                    // turns a year into a child index. Example: first child 1985 and start year
                    // 1990 give child 5.
                    val firstChild = manager.getChildAt(0)?.tag as? Int ?: yearAdapter.firstCellYear.year()
                    if (yearTag < model.startDate.year())
                    {
                        val toStart = model.startDate.year() - firstChild
                        manager.getChildAt(toStart)
                    }
                    else if (yearTag > model.endDate.year())
                    {
                        // Example: first child 1995 and end year 2000 give child 5.
                        val startIdx = model.endDate.year() - firstChild

                        val item = manager.getChildAt(startIdx)
                        val tag = item?.tag as? Int ?: 0

                        // If that child holds a different year, the index is shifted by the gap.
                        // Example: a tag of 1999 at index 5 moves to index 6. A tag of 0 means the
                        // tag was missing, and the child is used as found.
                        if (tag > 0 && tag != model.endDate.year())
                        {
                            val idx = startIdx + (model.endDate.year() - tag)
                            manager.getChildAt(idx)
                        }
                        else item
                    }
                    else view
                }
                else view
            }
            else view
            yearFinalView
        }


        // Clamps the snap position between the indices of the start and end years
        snapper.snapPositionHelper = {inputPosition->
            var position = inputPosition
            if (position != RecyclerView.NO_POSITION)
            {
                val model = this@YearSpinner.timelineModel
                if (model != null)
                {
                    val yearAdapter = this@YearSpinner.yearRecycler?.adapter as? TimelineYearAdapter
                    if (this@YearSpinner.yearRecycler?.layoutManager != null && yearAdapter != null)
                    {
                        // Example: if the start year maps to index 3 and the end year to index 13,
                        // a fling aimed at 20 snaps to 13 and one aimed at 1 snaps to 3.
                        val maxIndex = yearAdapter.indexForYear(model.endDate.year())
                        val minIndex = yearAdapter.indexForYear(model.startDate.year())

                        if (position > maxIndex)
                            position = maxIndex
                        else if (position < minIndex)
                            position = minIndex
                    }
                }
            }
            position
        }

        snapper.attachToRecyclerView(recycler)
    }


    fun setupGear()
    {
        // Returning true consumes every touch, so the gear strip moves only through the mirrored
        // scrollBy.
        this.spinnerView?.setOnTouchListener { _, _ ->  true }
        this.spinnerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        this.spinnerView?.adapter = GearAdapter(resources.getDrawable(R.drawable.timeline_gear_repeat, null),  context)
    }

    fun configure(viewModel : TimelineViewModel)
    {
        this.timelineModel = viewModel
        val yearAdapter = TimelineYearAdapter(viewModel, context)
        this.yearRecycler?.adapter = yearAdapter
        // Posted so the setup runs after configure returns, in a later UI-thread message. gotoYear
        // reads this view's width, which stays 0 until layout has happened.
        post()
        {
            yearAdapter.calculate()
            yearAdapter.notifyDataSetChanged()
            setupSnapHelper()

            // currentYear starts at the start year, while the strip itself is moved to the current
            // date's year.
            currentYear = viewModel.startDate.year()
            gotoYear(viewModel.currentDate.year())
        }
    }

    // Calling it with the current year does nothing; the listener is never fired.
    fun setCurrentYear(year : Int, scroll : Boolean = false)
    {
        if(year != this.currentYear)
        {
            this.currentYear = year
            if (scroll)
                scrollToYear(year)
        }
    }

    // Moves the strip immediately, without animation.
    fun gotoInitialYear(year : Int)
    {
        if(year != this.currentYear)
        {
            this.currentYear = year
            gotoYear(year)
        }
    }

    private fun scrollToYear(year : Int)
    {
        val adapter = this.yearRecycler?.adapter as? TimelineYearAdapter
        val recycler = this.yearRecycler
        if(adapter != null && recycler != null)
        {
            val displayInfo : DisplayUtils = get()
            val dp : Int = displayInfo.convertDpToPixels(adapter.cellWidth)
            // The move is measured from the year under the centre, or from the first displayable
            // year if no child is there. Example: with 150 px cells, a centre of 1995 and a target
            // of 1998, the strip scrolls 450 px.
            val cyear = recycler.findChildViewUnder(recycler.width / 2f, recycler.height / 2f)?.tag as? Int
            val tgtYear = year - (cyear ?: adapter.getFirstDislayableYear())
            val scrollX = dp * tgtYear
            this.yearRecycler?.smoothScrollBy(scrollX, 0)
        }
    }

    private fun gotoYear(year : Int)
    {
        val adapter = this.yearRecycler?.adapter as? TimelineYearAdapter
        if(adapter != null && this.yearRecycler != null)
        {
            val displayInfo : DisplayUtils = get()
            val dp : Int = displayInfo.convertDpToPixels(adapter.cellWidth)
            val cx = this.getWidth() / 2
            // The offset is counted from the first cell, so it lands on the year only when the
            // strip starts unscrolled.
            val startX = dp * (year - adapter.firstCellYear.year())
            // Example: with 100 px cells, a 1080 px width and a first cell of 1980, year 1990
            // gives 1000 + 100 - 50 + 10 = 1060, and the strip scrolls 1060 - 540 = 520 px.
            val scrollX = startX + dp - (dp / 2) + (year - adapter.firstCellYear.year())
            this.yearRecycler?.scrollBy(scrollX - cx, 0)
        }
    }
}
