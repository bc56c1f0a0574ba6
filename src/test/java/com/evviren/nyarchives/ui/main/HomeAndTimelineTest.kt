/*
 * Runs the whole app through AppHost at a fixed phone-sized configuration and checks the home page
 * and the timeline. Each test gets a new AppHost in start, which stop ends. host.run and runUntil
 * advance the app, while navigator and top give the current section and its top screen. The home
 * test checks the order of post-its and icons and that an icon opens its album. The timeline tests
 * scroll by date, or drag the year spinner, and read back the centred item, the year and the
 * toolbar date.
 */
package com.evviren.nyarchives.ui.main

import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.frontPage.PostItView
import com.evviren.nyarchives.ui.main.timeline.Timeline

import java.util.Calendar
import java.util.TimeZone

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home and timeline, opened from the drawer of the running app on the servers' stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeAndTimelineTest {
    private lateinit var host: AppHost

    @Before
    fun start() { host = AppHost() }

    @After
    fun stop() = host.stop()

    /**
     * Reads the one argument a details screen was opened with, whatever its key. single() throws
     * if the arguments hold zero or several entries.
     */
    private fun Fragment.shownId() = requireArguments().let { it.getString(it.keySet().single()) }

    /**
     * The toolbar text of the current section; the spinner test expects it to end with the chosen
     * year.
     */
    private fun toolbarDate() = host.navigator.requireView().findViewById<TextView>(R.id.toolbar_text).text.toString()

    @Test
    fun homeShowsThePostItsAndIconsInTheModelsOrderAndAnAlbumIconOpensItsDetails() {
        // The home reloaded when the sign-in's refresh completed: two post-its and three icons.
        val home = host.activity.findViewById<ViewGroup>(R.id.home_items)
        val items = (0 until home.childCount).map { home.getChildAt(it) }
        // Positions 0 and 2 are post-its and positions 1, 3 and 4 are not, so items[1] below is
        // the first icon.
        assertEquals(listOf(true, false, true, false, false), items.map { it is PostItView })
        // The icons' pictures come from the image server.
        host.runUntil { (0 until home.childCount).map { home.getChildAt(it) }.filterIsInstance<ImageView>().all { it.drawable != null } }
        items[1].performClick()
        // Gives the fragment transaction time to commit before the top screen is read.
        host.run(200)
        assertTrue(host.top() is AlbumDetailsFragment)
        assertEquals("album-prairie-lights", host.top().shownId())
    }

    /**
     * Midnight UTC of the given day. clear() drops the current time fields, and month is 1-based
     * here while Calendar's is 0-based, so date(1972, 2, 1) is 1 February 1972.
     */
    private fun date(year: Int, month: Int, day: Int) =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(year, month - 1, day) }.time

    @Test
    fun theTimelinePlacesItemsOfTwoYearsInDateOrderAndATapOpensTheirDetails() {
        host.openDrawerItem(R.id.nav_timeline)
        val timeline = host.navigator.requireView().findViewById<Timeline>(R.id.timeline)
        val recycler = timeline.recycler
        // The item at the centre of each date: 1972's album, then 1975's book, further right.
        val positions = listOf(date(1972, 2, 1) to "album-prairie-lights", date(1975, 10, 1) to "book-road-notes").map { (date, id) ->
            timeline.scrollToDate(date, false)
            // Lets the non-animated scroll and its layout settle before the date is read back.
            host.run(200)
            assertEquals(date, timeline.currentDate())
            // The one child whose horizontal centre equals the recycler's centre; single() fails
            // if none or several sit exactly there.
            val centred = (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .single { (it.left + it.right) / 2 == recycler.width / 2 }
            centred.performClick()
            host.run(200)
            assertEquals(id, host.top().shownId())
            // Returns to the timeline so the next date starts from the same screen. The view kept
            // from before the pop still yields its adapter position.
            host.navigator.pop()
            host.run(200)
            // The centred item's adapter position becomes this date's entry in positions.
            recycler.getChildAdapterPosition(centred)
        }
        // The 1972 item comes earlier in the adapter than the 1975 item, so the adapter keeps date
        // order.
        assertTrue(positions[0] < positions[1])
    }

    @Test
    fun theYearSpinnerTakesTheTimelineToTheChosenYear() {
        host.openDrawerItem(R.id.nav_timeline)
        val view = host.navigator.requireView()
        val years = view.findViewById<RecyclerView>(R.id.timeline_year_recycler)
        // The year under the spinner's midpoint, read from the cell's tag; the cast expects year
        // cells to carry Int tags.
        fun centreYear() = years.findChildViewUnder(years.width / 2f, years.height / 2f)!!.tag as Int
        val start = centreYear()
        val gear = view.findViewById<RecyclerView>(R.id.year_gear_view)
        // The year strip's scroll offset minus the gear strip's. It stays the same only if the
        // gear scrolled exactly as far as the years.
        val offsets = { years.computeHorizontalScrollOffset() - gear.computeHorizontalScrollOffset() }
        val startOffsets = offsets()
        // A slow drag of three years back, held still before the finger lifts.
        val x = years.width / 2f
        val y = years.height / 2f
        // One year cell's width, so the distances below are measured in years.
        val cell = years.getChildAt(0).width
        var time = 0L
        // Sends one event at the running event time, then advances that time and the app by 50 ms
        // each, so the gesture is slow.
        fun touch(action: Int, at: Float) {
            years.dispatchTouchEvent(MotionEvent.obtain(0, time, action, at, y, 0))
            time += 50
            host.run(50)
        }
        touch(MotionEvent.ACTION_DOWN, x)
        (1..30).forEach { touch(MotionEvent.ACTION_MOVE, x + it * cell / 10f) }
        // Five more events at the same point, 250 ms without movement, so the lift carries no
        // fling speed.
        repeat(5) { touch(MotionEvent.ACTION_MOVE, x + 3 * cell) }
        touch(MotionEvent.ACTION_UP, x + 3 * cell)
        // Three seconds for the spinner to snap to a year and for the timeline to follow.
        host.run(3000)
        // The spinner settles on an earlier year, the gear strip moved with it and the timeline
        // went to that year.
        val chosen = centreYear()
        assertTrue(chosen < start)
        assertEquals(startOffsets, offsets())
        // Passing the toolbar text as the failure message puts a wrong date in the report.
        assertTrue(toolbarDate(), toolbarDate().endsWith("$chosen"))
    }
}
