/*
 * Feeds a RecyclerView with one cell per year, labelled with the two-digit year and tagged with
 * the full year. calculate takes the view model's start and end dates and pads them with enough 35
 * dp cells to fill half the list's width on each side. It does nothing until the adapter is
 * attached, and getItemCount reflects the range only after it has run. indexForYear maps a year to
 * its adapter position relative to the first padded year.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.extensions.addYears
import com.evviren.nyarchives.extensions.beginningOfYear
import com.evviren.nyarchives.extensions.numberYearsBetween
import com.evviren.nyarchives.extensions.string
import com.evviren.nyarchives.extensions.year
import com.evviren.nyarchives.utils.DisplayUtils
import java.util.Date
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class TimelineYearAdapter(val timelineModel : TimelineViewModel, context: Context?) : RecyclerView.Adapter<TimelineYearAdapter.ViewHolder>(), KoinComponent, AnkoLogger {

    class ViewHolder : RecyclerView.ViewHolder, AnkoLogger {
        val label : TextView
        
        constructor(view: View) : super(view) {
            label = view.findViewById(R.id.year_label)
            // Clicking a cell only logs a message.
            view.setOnClickListener {
                info("clicked a TimelineYearAdapter item")
            }
        }
    }

    private var context : Context? = null
    private var recyclerView : RecyclerView? = null
    var firstCellYear = Date()
        private set
    private var lastCellYear = Date()
    private var displayUtils : DisplayUtils = get()

    private var oldWidth : Int = 0
    val cellWidth = 35

    init {
        this.context = context
    }


    fun getFirstDislayableYear() : Int {
        return timelineModel.startDate.year()
    }

    fun getLastDisplayableYear() : Int {
        return timelineModel.endDate.year()
    }

    fun indexForYear(year : Int) : Int {
        // Example: with the first cell in 2009, year 2016 is at position 7.
        return year - firstCellYear.year()
    }
    
    fun calculate() {
        if (recyclerView != null) {
            // Width is converted to dp because cellWidth is in dp; for example, 360 dp gives a
            // half of 180, and 180 / 35 rounds to 5 padding cells.
            val halfWidthDp = Math.rint((displayUtils.convertPixelsToDp(recyclerView!!.width).toFloat() / 2).toDouble()).toFloat()
            // number of year cells needed to cover half the visible width
            val numberOfCells = Math.rint((halfWidthDp / cellWidth).toDouble()).toFloat().toInt()

            // Both ends use the start of their year, so numberYearsBetween counts whole years.
            val first = timelineModel.startDate.addYears(-numberOfCells).beginningOfYear()
            val last = timelineModel.endDate.addYears(numberOfCells).beginningOfYear()

            firstCellYear = first
            lastCellYear = last
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        val years = numberYearsBetween(firstCellYear, lastCellYear)
        // The count includes both end years; with equal dates, as before calculate runs, it is
        // zero.
        return if (years > 0) years + 1 else years
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val date = firstCellYear.addYears(position)
        holder.label.text = date.string("yy")
        // The full year is stored on the view so code holding the view can read which year it
        // shows.
        holder.itemView.tag = date.year()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.timeline_year_picker_cell, parent, false)
        return ViewHolder(v)
    }
}
