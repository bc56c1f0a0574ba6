/*
 * Holds the timeline's zoom and date range, and converts between horizontal pixel positions and
 * dates for the timeline views. loadItems fills items and sets startDate and endDate from the
 * shown items. updateTimelineDates then pads that range by half the screen width and sets
 * totalWidth. It must run after loading and again after any scale change, because every pixel
 * figure is derived from daySpacing. Zoom and current date outlive a model through the companion
 * saveState, which saveState writes and restoreState reapplies.
 */
package com.evviren.nyarchives.ui.main.timeline

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.data.TimelineItem
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.extensions.addDays
import com.evviren.nyarchives.extensions.addYears
import com.evviren.nyarchives.extensions.beginningOfYear
import com.evviren.nyarchives.extensions.daysBetween
import com.evviren.nyarchives.extensions.endOfYear
import com.evviren.nyarchives.utils.DisplayUtils
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

const val DEFAULT_DAY_SPACING = 3.0f

class TimelineViewModel(val database : NYDatabase, val displayUtils : DisplayUtils) : ViewModel() {

    /**
     * Day spacing limits in pixels; scale clamps daySpacing to these and reports failure when a
     * step would cross them.
     */
    val MIN_DAY_SPACING = displayUtils.convertDpToPixels(1.5f)
    val MAX_DAY_SPACING = displayUtils.convertDpToPixels(15f)

    val items = MutableLiveData<List<TimelineItem>>()

    var startDate = Date()
        private set

    var endDate = Date()
        private set

    var visibleStartDate = Date()
        private set

    var visibleEndDate = Date()
        private set

    var numberOfDays = 0
        private set
    
    /**
     * Pixels per day; every position, width and day offset multiplies or divides by this.
     */
    var daySpacing : Int = displayUtils.convertDpToPixels(DEFAULT_DAY_SPACING)
        private set

    var currentDate : Date = Date()    

    val monthBarHeight : Int = displayUtils.convertDpToPixels(18f)
    
    val yearHeight : Int = displayUtils.convertDpToPixels(40f)
    val monthHeight : Int = displayUtils.convertDpToPixels(20f)
    val midMonthHeight : Int = displayUtils.convertDpToPixels(10f)
    val quartermonthHeight : Int = displayUtils.convertDpToPixels(5f)
    var totalWidth = 0
        private set

    /**
     * Multiplier of the default spacing that scale last accepted; this is what saveState stores.
     */
    private var scale = 1f
    
    val isMaxScaled : Boolean
        get() = daySpacing >= MAX_DAY_SPACING
    
    val isMinScaled : Boolean 
        get() = daySpacing <= MIN_DAY_SPACING
    
    /**
     * With relative set, scaleFactor multiplies the current scale; otherwise it is taken as the
     * absolute scale. Example: if the default 3 dp converts to 9 px and the maximum to 45 px,
     * factor 2 from scale 1 gives spacing 18, which is accepted. Factor 6 gives 54, so daySpacing
     * is clamped to 45, scale stays unchanged and false is returned.
     */
    fun scale(scaleFactor: Float, relative: Boolean = true) : Boolean{
        val current = displayUtils.convertDpToPixels(DEFAULT_DAY_SPACING)
        var newScale : Float = if (relative) { scaleFactor * this.scale }
            else scaleFactor
        val newSpacing : Int = (current * newScale).toInt()
        
        daySpacing = when {
            newScale >= 1 -> min(newSpacing, MAX_DAY_SPACING)
            else -> max(newSpacing, MIN_DAY_SPACING)
        }

        return if (MIN_DAY_SPACING<=newSpacing && MAX_DAY_SPACING>=newSpacing) {
            this.scale = newScale
            true
        } else {
            false
        }
    }


    fun loadItems() {
        val allItems = TimelineItem.fetch()
        val hiddenItems = AlbumEntry.fetchHiddenFromTimelineItems()
        // Items whose asset id matches any hidden entry are dropped; the check scans the hidden
        // list once per item.
        val shownItems = allItems.filter { item -> 
            hiddenItems.firstOrNull { hidden -> hidden.asset.assetId == item.asset.assetId } == null
        }

        if (shownItems.size > 0 ) {
            // The range runs from the start of the year before the first item's date to the end of
            // the year after the last item's date. For example, a first item in 2015 gives a start
            // on the first day of 2014. With no shown items the previous range is kept.
            startDate = shownItems.first().timelineObject.timelineDate.addYears(-1).beginningOfYear()
            endDate = shownItems.last().timelineObject.timelineDate.addYears(1).endOfYear()
            currentDate = startDate
            numberOfDays = daysBetween(currentDate, endDate)
        }

        items.value = shownItems
    }

    //needs to be the width of the visible screen
    //provide it in pixels please
    //we add half a screen of padding on each side
    fun updateTimelineDates(width: Int) {
        
        // Example: a 1080 px width at 9 px per day gives 60 days of padding on each side; rint
        // rounds exact halves to even.
        val daysInHalfWidth = (width / 2).toFloat() / daySpacing
        val daysInHalfWidthRounded = Math.rint(daysInHalfWidth.toDouble()).toFloat().toInt()
        
        visibleStartDate = startDate.beginningOfYear().addDays(-daysInHalfWidthRounded)
        visibleEndDate = endDate.endOfYear().addDays(daysInHalfWidthRounded)
        numberOfDays = daysBetween(visibleStartDate, visibleEndDate)

        // Total scrollable width in pixels, padding included.
        totalWidth = numberOfDays * daySpacing
    }

    fun dayOffsetForPoint(x : Int) : Int {
        // Rounds to the nearest whole day: x 100 at 9 px per day is 11.1, so 11.
        val days = x.toFloat() / daySpacing.toFloat()
        val rounded = days.roundToInt()
        return rounded
    }

    fun dateForPoint(x : Int): Date {
        val days = dayOffsetForPoint(x)
        val date = visibleStartDate.addDays(days)
        return date
    }

    /**
     * Inverse of dateForPoint, counted from the padded visibleStartDate.
     */
    fun positionForDate(date: Date) : Int {
        val days = daysBetween(visibleStartDate, date)
        val pixels = days * daySpacing
        return pixels
    }

    fun restoreState() {
        if (saveState != null) {
            val state = saveState!!
            // The saved zoom is the absolute scale, whatever scale this model already has.
            scale(state.zoom, false)
            currentDate = state.date
        }
    }

    fun saveState() {
        saveState = TimelineSaveState(scale, currentDate)
    }


    companion object {
        /**
         * Shared by every TimelineViewModel instance, so a new model can restore the zoom and date
         * of an earlier one; null until saveState runs.
         */
        var saveState : TimelineSaveState? = null
    }

}
