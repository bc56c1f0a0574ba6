/*
 * Runs RefreshManager end to end under Robolectric against StandInServer, which serves a temporary
 * copy of the stubs/server/data folder with a page size of 10. Each test first signs in through
 * signInAndRefresh. A local broadcast receiver counts RefreshCompletedAction broadcasts, and
 * awaitCompleted pumps the main looper until that count reaches a target. The refresh manager,
 * databases, subscription and login manager all come from the Koin GlobalContext, so the
 * assertions read the same instances the app uses. The tests then check the stored content, the
 * full-text search, an incremental refresh after entry files change, and a sign-in again after the
 * tokens are revoked.
 */
package com.evviren.nyarchives.refreshManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evviren.nyarchives.data.Album
import com.evviren.nyarchives.data.Track
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.database.FTS5Database
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.loginManager.LoginManager
import com.evviren.nyarchives.ui.main.MainActivity
import com.evviren.nyarchives.ui.main.MainViewModel
import java.io.File
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.SignInBrowser
import standin.StandInServer

/** The content refresh against the servers' stand-in, from a signed-out start. */
@RunWith(RobolectricTestRunner::class)
class RefreshManagerTest {
    /**
     * Each test gets a fresh folder, so entry files that one test adds or deletes never reach the
     * next test.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    /**
     * Total of completion broadcasts in this test. Only the receiver registered in start raises
     * it, and awaitCompleted compares against it. The total never resets, so targets such as 1, 3
     * and 5 count every refresh since start, including a failed one.
     */
    private var completed = 0

    @Before
    fun start() {
        // Copies the checked-in server data before the server starts on it, so tests can edit
        // files without touching the originals.
        data = folder.newFolder("data").also { File("stubs/server/data").copyRecursively(it) }
        StandInServer.start(data, pageSize = 10)
        SignInBrowser.install()
        // Registered before any refresh is started, so no completion broadcast can be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { completed++ }
        }, IntentFilter(RefreshManager.RefreshCompletedAction))
    }

    /**
     * Stops the server after every test, whether it passed or failed.
     */
    @After
    fun stop() = StandInServer.stop()

    /**
     * Resolves a Koin singleton by reified type. The type is either written as get<NYDatabase>()
     * or inferred from a declared type, as in val x: RefreshManager = get().
     */
    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /** Runs the main looper until the refresh has said it completed this many times. */
    private fun awaitCompleted(count: Int) {
        // Gives up after sixty seconds of wall-clock time. The assertion below then reports the
        // count actually reached instead of hanging.
        val end = System.currentTimeMillis() + 60_000
        while (completed < count && System.currentTimeMillis() < end) {
            // Robolectric's paused main looper runs posted work only when idled, so the receiver
            // sees broadcasts only here. The sleep gives background work time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(count, completed)
    }

    /** A signed-out start: the refresh fails, asks for the sign-in, and runs again once the user is in. */
    private fun signInAndRefresh(): RefreshManager {
        val refreshManager: RefreshManager = get()
        // buildActivity(...).get() yields an activity instance without running its lifecycle. The
        // manager holds it only through a WeakReference.
        refreshManager.mainActivity = WeakReference(Robolectric.buildActivity(MainActivity::class.java).get())
        // Starts the first refresh through the view model, as the screen would.
        MainViewModel(refreshManager).refresh()
        awaitCompleted(1)
        assertTrue(SignInBrowser.signIn("listener@example.org"))
        // Two more completions must follow the sign-in before the user's content counts as loaded.
        awaitCompleted(3)
        return refreshManager
    }

    /**
     * Uses FTS5's table-valued form, VirtualTrack(?), which matches the terms against the index.
     * It returns titles in cursor order until moveToNext fails, and use closes the cursor.
     */
    private fun searchTracks(terms: String) = get<FTS5Database>().readableDatabase
        .rawQuery("SELECT title FROM VirtualTrack(?)", arrayOf(terms))
        .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }

    @Test
    fun aSignedInRefreshFillsTheDatabaseAndReadsTheSubscriptionUnpaid() {
        signInAndRefresh()
        get<NYDatabase>().use {
            val album = Album.withAlbumId("A_001")!!
            assertEquals("Prairie Lights", album.title)
            assertEquals(listOf("Harvest Wind", "County Line", "Lantern Song", "Long Road Home"), album.tracks(this).map { it.title })
        }
        // Only one title matches, so the full-text index was filled along with the tables.
        assertEquals(listOf("Harvest Wind"), searchTracks("harvest"))
        val subscription: Subscription = get()
        // The user has no paid subscription, yet the sign-in still left a non-empty pritatecJWT.
        assertFalse(subscription.isSubscribed())
        assertTrue(subscription.pritatecJWT.isNotEmpty())
    }

    @Test
    fun aSecondRefreshAppliesWhatChangedSinceItsToken() {
        val refreshManager = signInAndRefresh()
        // Copies County Line's entry, renaming its id and title, so the next refresh must insert
        // Morning Train while keeping the source track.
        File(data, "entries/track-new-song.json").writeText(File(data, "entries/track-county-line.json").readText()
            .replace("track-county-line", "track-new-song").replace("County Line", "Morning Train"))
        // With River Town's file gone, the refresh must remove the stored track, as checked below.
        File(data, "entries/track-river-town.json").delete()
        refreshManager.refresh()
        // The target is 5, two past the 3 already reached by signInAndRefresh.
        awaitCompleted(5)
        get<NYDatabase>().use {
            assertEquals("Morning Train", Track.withContentfulId(this, "track-new-song")!!.title)
            assertNull(Track.withContentfulId(this, "track-river-town"))
            assertNotNull(Track.withContentfulId(this, "track-county-line"))
        }
        assertEquals(listOf("Morning Train"), searchTracks("morning"))
    }

    @Test
    fun aRejectedTokenLeadsToSignOutAndSignInAgain() {
        val refreshManager = signInAndRefresh()
        // From here on the server rejects the tokens the app holds, so the next refresh fails on
        // authorization.
        StandInServer.revokeTokens()
        refreshManager.refresh()
        awaitCompleted(5)
        val loginManager: LoginManager = get()
        // The rejected token has already signed the user out before the new sign-in.
        assertFalse(loginManager.service.isLoggedIn())
        assertTrue(SignInBrowser.signIn("listener@example.org"))
        awaitCompleted(7)
        assertTrue(loginManager.service.isLoggedIn())
        // Two sign-ins in all: the one in signInAndRefresh and this one.
        assertEquals(2, StandInServer.signIns)
    }
}
