/*
 * Checks search opened from a section's search button. Each test signs in and opens the album
 * cabinet through AppHost. The search helper types a term, waits out the fragment's typing delay
 * and the loading spinner, and returns the same open search view, which later calls reuse. Result
 * lists are read per tab page by its categoryPosition argument, and rows are tapped through their
 * grandparent view. The tests cover an empty result, ranked albums and songs under tabs, opening
 * an album, and playing a free song against a paid one.
 */
package com.evviren.nyarchives.ui.search

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.PlayerHost
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search, opened from a section's search button in the running app on the servers' stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SearchTest {
    /**
     * Built by the before hook for every test.
     */
    private lateinit var host: AppHost
    /**
     * A getter, so it always follows the current host.
     */
    private val activity get() = host.activity
    /**
     * The section navigator whose toolbar holds the search button; set once the cabinet is open.
     */
    private lateinit var navigator: SectionNavigationFragment

    /** The app signs in at its start and its refresh fills the database; then the album cabinet opens. */
    @Before
    fun startSignedInOnTheAlbums() {
        host = AppHost()
        host.openDrawerItem(R.id.nav_albums)
        navigator = host.navigator
    }

    @After
    fun stop() = host.stop()

    /**
     * Thin wrappers over the host, which advance its clock and run queued work.
     */
    private fun run(millis: Long) = host.run(millis)

    private fun runUntil(condition: () -> Boolean) = host.runUntil(condition)

    private fun top(): Fragment = host.top()

    /** Types the term in the search opened from the toolbar and waits for the search to end. */
    private fun search(term: String): View {
        // The search stays open for the next term.
        navigator.requireView().findViewById<View>(R.id.search_button).performClick()
        // Lets the search fragment come up before it is cast and used.
        run(200)
        val search = top() as SearchFragment
        search.requireView().findViewById<EditText>(R.id.search_text).setText(term)
        // The search starts once typing has paused for the fragment's delay.
        Thread.sleep(search.delay)
        // The host is also advanced by the same delay after the real sleep, then waits for the
        // spinner to hide.
        run(search.delay)
        runUntil { search.loading_spinner!!.visibility == View.GONE }
        // A further 200 ms lets the result lists lay out before they are read.
        run(200)
        return search.requireView()
    }

    /**
     * Only the tabs left visible for the current results, in group order.
     */
    private fun visibleTabs(search: View) = search.findViewById<RadioGroup>(R.id.tab_group).let { group ->
        (0 until group.childCount).map { group.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }
    }

    /** The result lists of a tab's page: each list's title (null when hidden) and its rows. */
    private fun lists(position: Int): List<Pair<String?, List<TextView>>> {
        // The last fragment whose categoryPosition argument matches the position; the -1 default
        // keeps fragments without the argument from matching tab 0.
        val page = activity.supportFragmentManager.fragments.last { it.arguments?.getInt("categoryPosition", -1) == position }.requireView()
        return page.all().filterIsInstance<RecyclerView>().map { list ->
            val title = ((list.parent as ViewGroup).getChildAt(0) as? TextView)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
            // Each row's name comes from its tv_playlist_name view.
            title to (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_playlist_name) }
        }
    }

    /**
     * Pre-order walk of this view and all its descendants.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * The clickable row is the name view's grandparent.
     */
    private fun tap(row: TextView) = (row.parent.parent as View).performClick()

    @Test
    fun aTermFindsTheAlbumsAndSongsRankedUnderTheirTabsAndAnAlbumOpensItsDetails() {
        // A term with no match shows the no-results text and hides the tabs.
        val search = search("zyzzyva")
        assertEquals(activity.getString(R.string.search_no_results), search.findViewById<TextView>(R.id.search_description).text)
        assertEquals(View.GONE, search.findViewById<View>(R.id.search_details_tabs).visibility)

        // The view returned by the first call is reused; the same search stays open for the new
        // term.
        search("prairie")
        assertEquals(listOf("Songs", "Albums", "News"), visibleTabs(search).map { it.text.toString() })
        val songs = lists(0)
        // Song results split into two titled lists.
        assertEquals(listOf("SONGS", "OUTTAKES"), songs.map { it.first })
        assertTrue("Harvest Wind" in songs[0].second.map { it.text })
        assertEquals(listOf("Barn Jam (Rehearsal)"), songs[1].second.map { it.text })
        // The album titled with the term comes before the one that holds songs that match.
        val albums = lists(1).single()
        // The album list has no visible title.
        assertEquals(null to listOf("Prairie Lights", "Rusted Wheels"), albums.first to albums.second.map { it.text })

        // Switches to the Albums tab before tapping its first row.
        visibleTabs(search)[1].performClick()
        tap(albums.second[0])
        run(200)
        assertTrue(top() is AlbumDetailsFragment)
        assertEquals("album-prairie-lights", top().requireArguments().getString(AlbumDetailsFragment.AlbumIdArgument))
    }

    @Test
    fun aFreeSongPlaysAndANonFreeOneBringsTheFreeAlert() {
        search("prairie")
        val songs = lists(0)[0].second
        val player: MusicPlayer = GlobalContext.get().get()
        // Harvest Wind is free, so tapping it plays it.
        tap(songs.single { it.text == "Harvest Wind" })
        // PlayerHost runs playback for 1500 ms before the player is read.
        PlayerHost.run(1500)
        assertEquals("Harvest Wind", player.nowPlaying!!.track.trackTitle)

        // Lantern Song is not free: the free alert appears and the player keeps Harvest Wind.
        tap(songs.single { it.text == "Lantern Song" })
        val main = activity.supportFragmentManager.fragments.single { it is MainFragment }
        runUntil { main.childFragmentManager.findFragmentByTag("freeAlert") != null }
        assertEquals("Harvest Wind", player.nowPlaying!!.track.trackTitle)
    }
}
