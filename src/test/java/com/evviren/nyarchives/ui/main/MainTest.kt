package com.evviren.nyarchives.ui.main

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.AppPreferences
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.account.LinkingAccountDialogFragment.LinkingPromptType
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.expandedPlayer.ExpandedPlayerFragment
import com.evviren.nyarchives.ui.main.frontPage.HomePageFragment
import com.evviren.nyarchives.ui.main.timeline.TimelineFragment
import com.evviren.nyarchives.ui.main.timeline.TimelineNavigationFragment

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

import standin.StandInServer

/** The main screen of the running app on the servers' stand-in: home, the drawer, links, alerts, players. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainTest {
    private lateinit var host: AppHost
    private val main get() = host.activity.supportFragmentManager.fragments.single { it is MainFragment }

    @After
    fun stop() = host.stop()

    private fun link(address: String) = Intent(Intent.ACTION_VIEW, Uri.parse(address))

    @Test
    fun theAppStartsOnHomeWithTheRefreshedContentAndADrawerItemOpensItsSection() {
        host = AppHost()
        assertTrue(host.top() is HomePageFragment)
        assertTrue(host.top().requireView().findViewById<ViewGroup>(R.id.home_items).childCount > 0)
        // The screen's view reaches the analytics tracker.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("hit on Home") })

        host.openDrawerItem(R.id.nav_timeline)
        assertTrue(host.navigator is TimelineNavigationFragment)
        assertTrue(host.top() is TimelineFragment)
    }

    @Test
    fun anAlbumLinkGivenAtLaunchOpensTheAlbumOnceSignedInAndSynced() {
        host = AppHost(link("nyarchives://album/A_001"))
        assertEquals("album-prairie-lights", (host.top() as AlbumDetailsFragment).requireArguments().getString(AlbumDetailsFragment.AlbumIdArgument))
    }

    @Test
    fun aLinkToASubscribersSongInTheRunningAppShowsTheFreeAlert() {
        host = AppHost()
        host.app.newIntent(link("nyarchives://track/T_003"))
        host.runUntil { main.childFragmentManager.findFragmentByTag("freeAlert") != null }
        host.run(200)
        assertTrue((main.childFragmentManager.findFragmentByTag("freeAlert") as DialogFragment).requireDialog().isShowing)
    }

    @Test
    fun theNewsletterPromptOfTheFirstStartSendsTheAnswerAndIsNotAskedAgain() {
        host = AppHost()
        val prompt = main.childFragmentManager.findFragmentByTag("newsletter") as DialogFragment
        prompt.requireView().findViewById<View>(R.id.newsletter_yes_button).performClick()
        // The answer reaches the server, then the prompt closes.
        host.runUntil { main.childFragmentManager.findFragmentByTag("newsletter") == null }
        assertEquals("{\"subscribed\":true}", StandInServer.settings("listener@example.org")["cdc_newsletter"].toString())
        assertFalse(GlobalContext.get().get<AppPreferences>().needsToShowNewsletter)
    }

    @Test
    fun aSocialSignInWithoutAnEmailAccountIsAskedToCreateAPassword() {
        host = AppHost(connection = "google-oauth2")
        host.runUntil { main.childFragmentManager.findFragmentByTag("linking") != null }
        assertEquals(LinkingPromptType.CREATE_PASSWORD.name,
            main.childFragmentManager.findFragmentByTag("linking")!!.requireArguments().getString("linkingPromptType"))
    }

    @Test
    fun aTapOnTheMiniPlayerOpensTheExpandedPlayer() {
        host = AppHost()
        val content = main.requireView().findViewById<View>(R.id.main_content)
        val mini = main.requireView().findViewById<View>(R.id.mini_player_container)
        val (x, y) = content.width / 2f to mini.top + mini.height / 2f
        val time = SystemClock.uptimeMillis()
        content.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        content.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        host.run(500)
        assertEquals(View.VISIBLE, main.requireView().findViewById<View>(R.id.expanded_player_container).visibility)
        assertTrue(main.childFragmentManager.findFragmentById(R.id.expanded_player_container) is ExpandedPlayerFragment)
    }
}
