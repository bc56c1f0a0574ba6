/*
 * Checks movie night in the running app: its category buttons, its film rows, a category change,
 * playback of a film and a deep link to a film. Each test gets a fresh AppHost in the before hook,
 * which the after hook stops. Helpers walk the top fragment's view tree and collect its shown,
 * non-blank texts. playRow waits for a row's poster to be looked up and taps that row's player.
 * VideoHost.play then starts the video activity that the tap asked for and plays its URL. The
 * expected stream link is read from a JSON file under stubs/server/data/videos, relative to the
 * test's working directory.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.moviePlayer.VideoHost

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Movie night and its videos in the running app, on the content that the refresh loads from the servers' stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MovieNightTest {
    /**
     * The application, so that shadowOf(app) can report which activities the app started.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost

    @Before
    fun start() { host = AppHost() }

    @After
    fun stop() = host.stop()

    /**
     * Opens movie night from the drawer and waits until the film list shows any text.
     */
    private fun openMovieNight() {
        host.openDrawerItem(R.id.nav_movie_night)
        host.runUntil { texts(R.id.list_films_container).isNotEmpty() }
    }

    /**
     * Pre-order walk: the root first, then each child's subtree in index order, so the lists keep
     * layout order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

    /**
     * The top fragment's root view; requireView throws if that fragment has no view yet.
     */
    private fun screen() = host.top().requireView()

    /**
     * Takes the subtree under the view with the id and keeps shown TextViews whose text is not
     * blank, so empty labels never enter a comparison.
     */
    private fun texts(id: Int) = views(screen().findViewById(id)).filter { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

    private fun showConcerts() {
        // Picks the one category button whose category is named "concerts" and clicks its inner
        // button_container; single() throws on zero or several matches, and !! throws on a button
        // with no category.
        views(screen().findViewById(R.id.buttons_container)).filterIsInstance<HearseTheaterCategoryButton>()
            .single { it.category!!.name == "concerts" }.findViewById<View>(R.id.button_container).performClick()
        // The category title changing to "Concert Films" is the sign that the switch has finished.
        host.runUntil { texts(R.id.category_title) == listOf("Concert Films") }
    }

    /** Taps the player of a film's row once its poster has been looked up. */
    private fun playRow(title: String) {
        // The one row whose film has this title; single() throws if none or several match.
        val row = views(screen()).filterIsInstance<MovieRowItemView>().single { it.film?.title == title }
        // The play tap is made only once the poster's URL is filled in.
        host.runUntil { row.moviePlayer!!.movieToPlay!!.poster!!.url.isNotEmpty() }
        row.moviePlayer!!.performClick()
        // A short run lets the work queued by the tap happen before the test checks what it
        // started.
        host.run(100)
    }

    @Test
    fun movieNightShowsTheCategoriesAndFilmsAndACategoryTapChangesTheRows() {
        openMovieNight()
        // The buttons show their names in upper case.
        assertEquals(listOf("FEATURES", "CONCERTS"), texts(R.id.buttons_container))
        // "Classics" precedes the film's own texts in the list container.
        assertEquals(listOf("Classics", "Dust and Lanterns", "Directed by Ada Lund", "Running time: 92 min"), texts(R.id.list_films_container))
        assertEquals("Now showing: Dust and Lanterns", texts(R.id.now_showing_title).single())

        // After the switch, the list and the now-showing title both move to the concert film.
        showConcerts()
        assertEquals(listOf("Live at the Grange", "Directed by Henry Vale", "Running time: 74 min"), texts(R.id.list_films_container))
        assertEquals("Now showing: Live at the Grange", texts(R.id.now_showing_title).single())
    }

    @Test
    fun aFreeFilmPlaysItsHlsStreamAndAPaidOneBringsTheFreeAlert() {
        openMovieNight()
        playRow("Dust and Lanterns")
        // Returns null if the tap did not ask for VideoPlayerActivity; !! then fails the test at
        // this point.
        val video = VideoHost.play(app)!!
        // Picks the single file entry whose quality is "hls"; its link must be the exact URI that
        // the VideoView was given.
        val files = (Parser.default().parse(File("stubs/server/data/videos/700000001.json").reader()) as JsonObject).array<JsonObject>("files")!!
        assertEquals(files.single { it.string("quality") == "hls" }.string("link"), shadowOf(video.videoView).videoURIString)
        // The loading wheel is hidden once the view's prepared listener has run.
        assertEquals(View.GONE, video.findViewById<View>(R.id.loading_wheel).visibility)
        // VideoHost's media lasts 1000 ms by default, so after 1500 ms its completion listener has
        // fired and the activity must be finishing.
        host.run(1500)
        assertTrue(video.isFinishing)

        showConcerts()
        // Its video has no HLS stream: its poster is stored and looked up all the same.
        playRow("Live at the Grange")
        // No activity was started for the paid film.
        assertNull(shadowOf(app).nextStartedActivity)
        val main = host.activity.supportFragmentManager.fragments.single { it is MainFragment }
        // Instead, the free alert sits in MainFragment's child fragment manager under the tag
        // "freeAlert".
        assertTrue(main.childFragmentManager.findFragmentByTag("freeAlert") != null)
    }

    @Test
    fun aMovieNightLinkOpensThatFilmsDetails() {
        // The link is handed to the app as a new VIEW intent, as the system would deliver it.
        host.app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nyarchives://movie-night/movies/movie-live-at-the-grange")))
        // findViewById may return null until the details screen is built, hence the nullable read
        // and the == true check.
        host.runUntil { screen().findViewById<TextView?>(R.id.description_label)?.isShown == true }
        assertEquals("Live at the Grange", screen().findViewById<TextView>(R.id.title_label).text.toString())
        assertEquals("The whole show from the Grange hall.", screen().findViewById<TextView>(R.id.description_label).text.toString())
    }
}
