/*
 * Starts the whole app through AppHost, one host per test with an optional launch link or sign-in
 * connection, and checks the main screen. It covers the start on home, drawer navigation, launch
 * and running-app links, alerts posted on EventBus, the newsletter and account-linking prompts,
 * the mini and expanded players and the quality knob. main finds the MainFragment, whose child
 * fragment manager holds the dialogs that tests look up by tag. Results are read from the views,
 * StandInServer, Koin singletons, and Robolectric's shadows for logs, toasts and dialogs.
 */
package com.evviren.nyarchives.ui.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.AppPreferences
import com.evviren.nyarchives.R
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.evviren.nyarchives.playback.BitrateMode
import com.evviren.nyarchives.playback.MusicPlayerPreferences
import com.evviren.nyarchives.ui.main.account.LinkingAccountDialogFragment
import com.evviren.nyarchives.ui.main.account.LinkingAccountDialogFragment.LinkingPromptType
import com.evviren.nyarchives.ui.main.contact.ContactForm
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.expandedPlayer.ExpandedPlayerFragment
import com.evviren.nyarchives.ui.main.frontPage.HomePageFragment
import com.evviren.nyarchives.ui.main.timeline.TimelineFragment
import com.evviren.nyarchives.ui.main.timeline.TimelineNavigationFragment
import com.evviren.nyarchives.ui.view.SelectorKnob

import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import standin.StandInServer

/** The main screen of the running app on the servers' stand-in: home, the drawer, links, alerts, players. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainTest {
    private lateinit var host: AppHost
    /**
     * A getter, so each use looks the fragment up again; single throws unless there is exactly one
     * MainFragment.
     */
    private val main get() = host.activity.supportFragmentManager.fragments.single { it is MainFragment }

    @After
    fun stop() = host.stop()

    /**
     * A VIEW intent for the given nyarchives link, as another app would send it.
     */
    private fun link(address: String) = Intent(Intent.ACTION_VIEW, Uri.parse(address))

    @Test
    fun theAppStartsOnHomeWithTheRefreshedContentAndADrawerItemOpensItsSection() {
        host = AppHost()
        assertTrue(host.top() is HomePageFragment)
        // Home already has items when AppHost returns, so the sign-in's refresh has run.
        assertTrue(host.top().requireView().findViewById<ViewGroup>(R.id.home_items).childCount > 0)
        // The screen's view reaches the analytics tracker.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("hit on Home") })

        host.openDrawerItem(R.id.nav_timeline)
        // The drawer swaps the navigator for the timeline's navigator, whose top screen is the
        // timeline.
        assertTrue(host.navigator is TimelineNavigationFragment)
        assertTrue(host.top() is TimelineFragment)
    }

    @Test
    fun anAlbumLinkGivenAtLaunchOpensTheAlbumOnceSignedInAndSynced() {
        host = AppHost(link("nyarchives://album/A_001"))
        // The link's A_001 resolves to the stored id album-prairie-lights, which reaches the
        // details screen under AlbumIdArgument.
        assertEquals("album-prairie-lights", (host.top() as AlbumDetailsFragment).requireArguments().getString(AlbumDetailsFragment.AlbumIdArgument))
    }

    @Test
    fun anAlbumLinkWithItsPathInCapitalsOpensTheAlbumToo() {
        // Only the case of the album part differs from the test above, and the outcome is the
        // same.
        host = AppHost(link("nyarchives://Album/A_001"))
        assertEquals("album-prairie-lights", (host.top() as AlbumDetailsFragment).requireArguments().getString(AlbumDetailsFragment.AlbumIdArgument))
    }

    @Test
    fun aLinkToASubscribersSongInTheRunningAppShowsTheFreeAlert() {
        host = AppHost()
        // Delivers the link to the app that is already running, as a new intent.
        host.app.newIntent(link("nyarchives://track/T_003"))
        // The user is unpaid, so a link to T_003 brings the dialog tagged freeAlert.
        host.runUntil { main.childFragmentManager.findFragmentByTag("freeAlert") != null }
        // Extra time for the dialog to show after its fragment is added.
        host.run(200)
        assertTrue((main.childFragmentManager.findFragmentByTag("freeAlert") as DialogFragment).requireDialog().isShowing)
        // The link is done: the next sign-in does not handle it again.
        assertEquals(DeeplinkingManager.CurrentDeeplinkStatus.EMPTY, GlobalContext.get().get<DeeplinkingManager>().currentStatus())
    }

    @Test
    fun thePlayersUpdatesWhileOfflineBringOneOfflineAlert() {
        host = AppHost()
        // Three offline alerts in a row.
        repeat(3) { EventBus.getDefault().post(MainFragment.OfflineAlert()) }
        host.run(200)
        // Only one AlertDialog is showing, so the repeated alerts did not stack dialogs.
        assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().count { it.isShowing })
    }

    @Test
    fun theNewsletterPromptOfTheFirstStartSendsTheAnswerAndIsNotAskedAgain() {
        host = AppHost()
        // The first start shows the prompt tagged newsletter; the cast throws if it is missing.
        val prompt = main.childFragmentManager.findFragmentByTag("newsletter") as DialogFragment
        prompt.requireView().findViewById<View>(R.id.newsletter_yes_button).performClick()
        // The answer reaches the server, then the prompt closes.
        host.runUntil { main.childFragmentManager.findFragmentByTag("newsletter") == null }
        // The user's stored settings hold the answer under cdc_newsletter as subscribed true.
        assertEquals("{\"subscribed\":true}", StandInServer.settings("listener@example.org")["cdc_newsletter"].toString())
        // The preference is cleared, so later starts do not ask again.
        assertFalse(GlobalContext.get().get<AppPreferences>().needsToShowNewsletter)
    }

    @Test
    fun aSocialSignInWithoutAnEmailAccountIsAskedToCreateAPassword() {
        // Signs in through the google-oauth2 connection, a social account with no email-password
        // account yet.
        host = AppHost(connection = "google-oauth2")
        host.runUntil { main.childFragmentManager.findFragmentByTag("linking") != null }
        val prompt = main.childFragmentManager.findFragmentByTag("linking")!!
        // The prompt's type arrives in its arguments under linkingPromptType, as the enum's name.
        assertEquals(LinkingPromptType.CREATE_PASSWORD.name, prompt.requireArguments().getString("linkingPromptType"))
        // The password creates the email account, and the social account is linked into it.
        listOf(R.id.password_input, R.id.confirm_password_input).forEach { prompt.requireView().findViewById<EditText>(it).setText("secret") }
        prompt.requireView().findViewById<View>(R.id.linking_confirm_button).performClick()
        host.runUntil { main.childFragmentManager.findFragmentByTag("linking") == null }
        // Both toasts were shown: one for the created account and one for the link.
        assertTrue(ShadowToast.showedToast("Account Created Successfully!") && ShadowToast.showedToast("Accounts Linked Correctly."))
    }

    @Test
    fun aLinkingRefusedAfterTheSignUpShowsItsErrorInThePrompt() {
        host = AppHost(connection = "google-oauth2")
        host.runUntil { main.childFragmentManager.findFragmentByTag("linking") != null }
        val prompt = main.childFragmentManager.findFragmentByTag("linking")!!.requireView()
        listOf(R.id.password_input, R.id.confirm_password_input).forEach { prompt.findViewById<EditText>(it).setText("secret") }
        // The email account is created, then the link is refused: the sign-in's token is no longer valid.
        StandInServer.revokeTokens()
        prompt.findViewById<View>(R.id.linking_confirm_button).performClick()
        // Waits for the error line to become visible rather than for a fixed time.
        host.runUntil { prompt.findViewById<View>(R.id.confirm_error_message).visibility == View.VISIBLE }
        assertEquals("Linking Response Error 401", prompt.findViewById<TextView>(R.id.confirm_error_message).text.toString())
    }

    @Test
    fun theDuplicateSubscriptionPromptsContactUsOpensTheContactForm() {
        host = AppHost()
        // Shown directly with the DUPLICATE_SUBSCRIPTION type, under the same linking tag the
        // app's own prompt uses.
        LinkingAccountDialogFragment.withPrompt(LinkingPromptType.DUPLICATE_SUBSCRIPTION).show(main.childFragmentManager, "linking")
        host.run(200)
        // For this prompt type, the confirm button leads to the contact form.
        main.childFragmentManager.findFragmentByTag("linking")!!.requireView().findViewById<View>(R.id.linking_confirm_button).performClick()
        host.run(200)
        assertTrue(main.childFragmentManager.findFragmentByTag("contact") is ContactForm)
    }

    @Test
    fun aTapOnTheMiniPlayerOpensTheExpandedPlayer() {
        host = AppHost()
        val content = main.requireView().findViewById<View>(R.id.main_content)
        val mini = main.requireView().findViewById<View>(R.id.mini_player_container)
        // A point at the content's horizontal centre and the mini player's vertical centre. The
        // touch is sent to main_content, so it reaches the mini player only through the parent's
        // dispatch.
        val (x, y) = content.width / 2f to mini.top + mini.height / 2f
        val time = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the same point make a tap.
        content.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        content.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        host.run(500)
        // The container becomes visible and holds ExpandedPlayerFragment.
        assertEquals(View.VISIBLE, main.requireView().findViewById<View>(R.id.expanded_player_container).visibility)
        assertTrue(main.childFragmentManager.findFragmentById(R.id.expanded_player_container) is ExpandedPlayerFragment)
    }

    @Test
    fun theQualityKnobTakesTapsAgainBackOnlineAndStaysOnItsOnlyStop() {
        host = AppHost()
        // Opens the expanded player, where the quality knob lives, through the event bus.
        EventBus.getDefault().post(MainFragment.ExpandPlayer())
        host.run(500)
        val knob = main.requireView().findViewById<SelectorKnob>(R.id.quality_knob)
        val pointer = knob.findViewById<View>(R.id.knob_pointer)
        // On mobile data limited to MP3, offline a while, then on mobile data again.
        MusicPlayerPreferences(host.activity).mobileBitrate = BitrateMode.MP3
        val connectivity = host.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // listOf is built before any change, so its second element is the original network info.
        // First no network, then that network again, each announced with CONNECTIVITY_ACTION.
        listOf(null, connectivity.activeNetworkInfo).forEach {
            shadowOf(connectivity).setActiveNetworkInfo(it)
            host.activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            host.run(200)
        }
        // Back online, settings_marker is fully opaque again and the pointer takes taps.
        assertEquals(1f, knob.findViewById<View>(R.id.settings_marker).alpha)
        assertTrue(pointer.isClickable)
        val time = SystemClock.uptimeMillis()
        // A tap at (1, 1) in the pointer's own coordinates.
        pointer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        pointer.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        host.run(500)
        // With a single stop, the tap leaves the mode on MP3.
        assertEquals(BitrateMode.MP3, knob.currentMode)
    }
}
