/*
 * Drives the running app through AppHost and checks the details screens of albums, books, box sets
 * and films, along with their lyrics and their error alerts. Each test opens a screen by a cabinet
 * tap or a fragment's showForId call. It then advances the host with runUntil or run until the
 * expected views exist, and compares their visible text. The before hook leaves the album cabinet
 * open with two covers laid out, and the after hook stops the host, so every test starts from that
 * screen on a fresh host. Views are found by walking the whole window tree and keeping only shown
 * views with the wanted id, so hidden copies of a layout never count.
 */
package com.evviren.nyarchives.ui.main.details

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.PlayerState
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.details.bookDetails.BookDetailsFragment
import com.evviren.nyarchives.ui.main.details.boxSet.BoxSetDetailsFragment
import com.evviren.nyarchives.ui.main.details.filmDetails.FilmDetailsFragment

import org.jetbrains.anko.childrenRecursiveSequence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The album cabinet, album, book, box set and film details and lyrics, on the stand-in's sample content. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DetailsTest {
    /**
     * Built anew in the before hook; being lateinit, any read before that hook has run throws.
     */
    private lateinit var host: AppHost
    /**
     * A getter, so each read asks the Koin global context again and gets the MusicPlayer it holds
     * at that moment, not one captured when the test object was made.
     */
    private val player get() = GlobalContext.get().get<MusicPlayer>()

    /** Signed in, with the album cabinet open from the drawer. */
    @Before
    fun start() {
        host = AppHost()
        host.openDrawerItem(R.id.nav_albums)
        // single() also fails the wait if more than one shown recycler carries the cabinet's id,
        // so the count is taken from one list only.
        host.runUntil { shown<RecyclerView>(R.id.album_recycler).single().childCount == 2 }
    }

    /**
     * JUnit runs this after every test, even a failing one, so no host outlives its test.
     */
    @After
    fun stop() = host.stop()

    /**
     * Walks every descendant of the decor view in tree order and keeps those with the id that are
     * shown, meaning visible with every ancestor visible too. It then keeps only those of type T,
     * which reified makes checkable at run time. The result follows layout order, which the
     * ordered list comparisons below rely on.
     */
    private inline fun <reified T : View> shown(id: Int): List<T> =
        host.activity.window.decorView.childrenRecursiveSequence().filter { it.id == id && it.isShown }.filterIsInstance<T>().toList()

    /**
     * Texts come in tree order, so a list comparison checks order as well as content.
     */
    private fun texts(id: Int) = shown<TextView>(id).map { it.text.toString() }

    /**
     * Needs exactly one shown view with the id and exactly one TextView anywhere beneath it;
     * single() throws if a tab ever holds a second TextView.
     */
    private fun tabText(id: Int) = shown<View>(id).single().childrenRecursiveSequence().filterIsInstance<TextView>().single().text.toString()

    @Test
    fun anAlbumFromTheCabinetShowsItsTracksInOrderAndItsCredits() {
        // The covers come from the image server, each its own colour.
        val covers = shown<RecyclerView>(R.id.album_recycler).single()
        // Waits until both covers have decoded to bitmaps whose pixel at (1, 1) differs, that is
        // until both images have arrived. The casts assume each child is an ImageView holding a
        // BitmapDrawable.
        host.runUntil { (0..1).map { ((covers.getChildAt(it) as ImageView).drawable as BitmapDrawable).bitmap.getPixel(1, 1) }.distinct().size == 2 }
        // Newest first: the second cover is the older album.
        shown<RecyclerView>(R.id.album_recycler).single().getChildAt(1).performClick()
        // Track rows appearing is the sign that the album page has loaded; the labels are read
        // only after that.
        host.runUntil { texts(R.id.track_row_title).isNotEmpty() }
        // Each of the three labels must have exactly one shown view.
        assertEquals(listOf("Prairie Lights", "The Tumbleweeds", "DBR 2032"),
            listOf(R.id.album_label, R.id.artist_label, R.id.catalog_label).map { texts(it).single() })
        // All six titles, in page order.
        assertEquals(listOf("Harvest Wind", "County Line", "Lantern Song", "Long Road Home", "From the Barn Tapes", "Barn Jam (Rehearsal)"),
            texts(R.id.track_row_title))

        // No run is needed between this click and the read below; the credits text is in the
        // results tab as soon as the click returns.
        shown<View>(R.id.films_button).single().performClick()
        // startsWith pins the sections up to the musicians heading and leaves the names after it
        // free.
        assertTrue(tabText(R.id.results_tab_container).startsWith("Recorded at\nBroken Arrow Barn, 1971\n\nProduced by\nElliot Mayne\nMarlow Quinn\n\nMusicians\n"))
        // The credits keep their styles.
        val credits = shown<View>(R.id.results_tab_container).single().childrenRecursiveSequence().filterIsInstance<TextView>().single().text
        // At least one ForegroundColorSpan over the whole text shows that the styled text was kept
        // rather than turned into a plain string.
        assertTrue(credits is Spanned && credits.getSpans(0, credits.length, ForegroundColorSpan::class.java).isNotEmpty())
        // The tab reports under the album page's name.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("ec=Details: Prairie Lights, ea=item clicked, el=credits") })
    }

    @Test
    fun playAlbumStartsItsFirstFreeTrackAndItsRowPausesAndResumes() {
        // Opens the album by its id straight away, without going through the cabinet.
        AlbumDetailsFragment.showForId("album-prairie-lights")
        host.runUntil { shown<View>(R.id.details_play_button).isNotEmpty() }
        shown<View>(R.id.details_play_button).single().performClick()
        // Both the track id and the LivePlay state must hold; the safe calls keep the condition
        // false while nothing is playing.
        host.runUntil { player.nowPlaying?.track?.trackId == "T_001" && player.playbackState?.playerState == PlayerState.LivePlay }

        // The playing row shows the player button in place of its number; it pauses and resumes.
        assertEquals(listOf("2", "3", "4", "5"), texts(R.id.track_row_index))
        // Exactly one row shows the player button; the same view is clicked twice below.
        val button = shown<View>(R.id.player_button).single()
        // Each click toggles playback, and each wait confirms the state flipped before the next
        // click.
        button.performClick()
        host.runUntil { player.playbackState?.playerState == PlayerState.Paused }
        button.performClick()
        host.runUntil { player.playbackState?.playerState == PlayerState.LivePlay }

        // Back from the credits, the rebuilt songs mark the playing row again.
        shown<View>(R.id.films_button).single().performClick()
        // Switching back to the songs rebuilds the rows, which must mark the playing track again.
        shown<View>(R.id.songs_button).single().performClick()
        // The indexes and the single player button below must match those seen before the tab
        // switch.
        assertEquals(listOf("2", "3", "4", "5"), texts(R.id.track_row_index))
        assertEquals(1, shown<View>(R.id.player_button).size)
    }

    @Test
    fun aBookABoxSetWithAnItemOpenedAndAFilmShowTheirDetails() {
        // A book opened by its id; the author label's arrival marks the page as loaded.
        BookDetailsFragment.showForId("book-road-notes")
        host.runUntil { texts(R.id.author_label) == listOf("Marlow Quinn") }
        assertEquals(listOf("Road Notes", "October 1975"), texts(R.id.title_label) + texts(R.id.date_label))
        // The book page shows exactly one buy button.
        assertEquals(1, shown<View>(R.id.details_buy_button).size)

        BoxSetDetailsFragment.showForId("boxset-early-years")
        host.runUntil { texts(R.id.title_label) == listOf("The Early Years") }
        // The box set's items sit in a GridView somewhere inside the results tab; single() needs
        // exactly one.
        val grid = shown<View>(R.id.results_tab_container).single().childrenRecursiveSequence().filterIsInstance<GridView>().single()
        // Both items must be laid out before the second one can be clicked.
        host.runUntil { grid.childCount == 2 }
        // Position 1 is the second item; the row id passed is 0.
        grid.performItemClick(grid.getChildAt(1), 1, 0)
        // The opened item's page shows its album label.
        host.runUntil { texts(R.id.album_label) == listOf("Rusted Wheels") }

        FilmDetailsFragment.showForId("film-dust-and-lanterns")
        // The film page's title sits in the albumTitle view.
        host.runUntil { texts(R.id.albumTitle) == listOf("Dust and Lanterns") }
        // Director, producer and cinematographer each come from one shown label, read in that
        // order.
        assertEquals(listOf("Ada Lund", "Elliot Mayne", "Henry Vale"),
            listOf(R.id.directed_by_label, R.id.procuced_by_label, R.id.cinematography_label).map { texts(it).single() })
        // The exact text, trailing blank lines included, so a stray or missing section fails the
        // test.
        assertEquals("Editing\nJune Harlan\n\nSound\nCornfield Sound\n\n", tabText(R.id.details_tab_container))
        // info_button replaces the tab's text with the film's description.
        shown<View>(R.id.info_button).single().performClick()
        assertEquals("A year on the road with the band.", tabText(R.id.details_tab_container))
    }

    @Test
    fun anEntryThatIsNotStoredBringsTheErrorAlert() {
        // Timeline or box set items whose entries aren't stored, and an album gone since its link was checked.
        val opens = mapOf<String, () -> Unit>(
            "book" to { BookDetailsFragment.showForId("book-gone") },
            "box set" to { BoxSetDetailsFragment.showForId("boxset-gone") },
            "film" to { FilmDetailsFragment.showForId("film-gone") },
            "album" to { host.navigator.push(AlbumDetailsFragment().apply { arguments = Bundle().apply { putString(AlbumDetailsFragment.AlbumIdArgument, "album-gone") } }) })
        // mapOf keeps insertion order, so the kinds are tried as book, box set, film, album. Each
        // key is the word that the alert message must end with.
        opens.forEach { (name, open) ->
            open()
            // isShowing skips dialogs that were already dismissed but are still listed by
            // ShadowDialog.
            host.runUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it is AlertDialog && shadowOf(it).message?.toString() == "Unable to show details for $name" } }
            // Every shown dialog is dismissed before the next entry opens, so alerts do not pile
            // up.
            ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        }
    }

    @Test
    fun lyricsShowForATrackThatHasThemFromItsRowSheet() {
        AlbumDetailsFragment.showForId("album-prairie-lights")
        // Waits for the rows' sheet buttons, named lyrics_button; index 0 is the first track's.
        host.runUntil { shown<View>(R.id.lyrics_button).isNotEmpty() }
        shown<View>(R.id.lyrics_button)[0].performClick()
        // A fixed run gives the sheet time to show, since no condition is waited on here.
        host.run(500)
        // The latest dialog is taken to be the sheet just opened; its view_lyrics_button opens the
        // lyrics.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.view_lyrics_button).performClick()
        // The lyrics title is the first track's title, so the sheet belonged to that row.
        host.runUntil { texts(R.id.lyrics_title) == listOf("Harvest Wind") }
        assertTrue(texts(R.id.lyrics_text).single().startsWith("The harvest wind is blowing\n"))
    }
}
