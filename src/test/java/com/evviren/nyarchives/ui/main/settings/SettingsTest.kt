/*
 * Checks settings, the FAQ, the subscription plans, logout and the contact form, each opened from
 * the drawer of a fresh AppHost. The streaming test sets the stored bitrate before opening
 * settings, then checks that the knob updates both the preferences and the MusicPlayer. The logout
 * test counts reset events on the default EventBus. The contact tests send a mail, read what
 * StandInServer received and follow the confirmation alert; a subscribers-only subject instead
 * brings the free alert and puts the subject back to 0.
 */
package com.evviren.nyarchives.ui.main.settings

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.playback.BitrateMode
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.MusicPlayerPreferences
import com.evviren.nyarchives.ui.main.MainActivity
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.contact.ContactForm
import com.evviren.nyarchives.ui.main.freeAlert.FreeAlertFragment
import com.evviren.nyarchives.ui.view.MarkdownView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

import standin.StandInServer

/**
 * Counts each MainActivity.ResetEvent posted while it is registered on an EventBus.
 */
class ResetCatcher {
    var resets = 0

    @Subscribe
    fun onReset(event: MainActivity.ResetEvent) {
        // Counts rather than flags, so an extra reset makes the wait below fail.
        resets++
    }
}

/** Settings, FAQ, the subscription plans and the contact form, opened from the drawer of the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsTest {
    /**
     * Set by the before hook for every test and stopped after it.
     */
    private lateinit var host: AppHost

    @Before
    fun start() {
        host = AppHost()
    }

    @After
    fun stop() = host.stop()

    /**
     * Opens a drawer item, runs 500 ms so the screen can build, and returns the top fragment's
     * view.
     */
    private fun screen(item: Int): View {
        host.openDrawerItem(item)
        host.run(500)
        return host.top().requireView()
    }

    @Test
    fun theDefaultKnobTurnedToCdStoresItAndThePlayerFollows() {
        // The same preferences that the app reads, reached through the activity.
        val preferences = MusicPlayerPreferences(host.activity)
        // Set before settings opens, so the screen starts with the low-res label selected.
        preferences.liveBitrate = BitrateMode.MP3
        val settings = screen(R.id.nav_settings)
        assertTrue(settings.findViewById<TextView>(R.id.default_streaming_low_res_label).isSelected)

        settings.findViewById<View>(R.id.center_knob_gold).performClick()
        host.run(500)
        // The knob wrote CD to the preferences and also switched the player.
        assertEquals(BitrateMode.CD, preferences.liveBitrate)
        assertEquals(BitrateMode.CD, GlobalContext.get().get<MusicPlayer>().currentBitrateMode)
        // The label selection moves with the knob: CD on, low-res off.
        assertTrue(settings.findViewById<TextView>(R.id.default_streaming_cd_label).isSelected)
        assertFalse(settings.findViewById<TextView>(R.id.default_streaming_low_res_label).isSelected)
    }

    @Test
    fun logoutPostsTheReset() {
        val catcher = ResetCatcher()
        // Registered before the logout tap, so the catcher cannot miss the event.
        EventBus.getDefault().register(catcher)
        try {
            screen(R.id.nav_settings).findViewById<View>(R.id.logout_button).performClick()
            host.runUntil { catcher.resets == 1 }
        } finally {
            EventBus.getDefault().unregister(catcher)
        }
    }

    @Test
    fun theFaqShowsTheSyncedPage() {
        val markdown = screen(R.id.nav_faq).findViewById<MarkdownView>(R.id.mark_down_view)
        // Reads the view's private markdown field by reflection; the text is also the failure
        // message, so a miss shows what the page held.
        val text = MarkdownView::class.java.getDeclaredField("markdown").apply { isAccessible = true }.get(markdown).toString()
        assertTrue(text, text.contains("How do I play a song?") && text.contains("Open an album and tap a track."))
    }

    @Test
    fun plansListTheirBenefitsAndTheButtonLeavesTheUserUnpaid() {
        val plans = screen(R.id.nav_subscriptions).findViewById<RecyclerView>(R.id.subscription_plans)
        // Each card lists every benefit, in order, with a checkmark on those of its plan.
        val cards = (0 until plans.childCount).map { plans.getChildAt(it) }
        // Pairs each card's title with its checked benefit texts and its total benefit row count.
        val benefits = cards.map { card ->
            card.findViewById<TextView>(R.id.planTitle).text.toString() to card.findViewById<ViewGroup>(R.id.benefit_view).let { rows ->
                (0 until rows.childCount).map { rows.getChildAt(it) }.filter { it.findViewById<View>(R.id.checkmark).visibility == View.VISIBLE }
                    .map { it.findViewById<TextView>(R.id.description_text).text.toString() } to rows.childCount
            }
        }
        // Only the first two cards are pinned; both have three benefit rows, and the check marks
        // follow the plan.
        assertEquals(listOf(
            "CLASSIC" to (listOf("Stream every album in the archive") to 3),
            "RUST" to (listOf("Stream every album in the archive", "Read every page of the paper") to 3)
        ), benefits.take(2))
        // An unpaid user may buy every plan.
        assertEquals(cards.map { "Subscribe" }, cards.map { it.findViewById<Button>(R.id.subscribe_button) }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() })

        // Subscribing to the second plan must leave the user unsubscribed, with the button text
        // unchanged.
        val subscribe = cards[1].findViewById<Button>(R.id.subscribe_button)
        assertEquals("Subscribe", subscribe.text.toString())
        subscribe.performClick()
        host.run(1000)
        assertFalse(GlobalContext.get().get<Subscription>().isSubscribed())
        // The card is read again from the list, so the check also holds if the row was rebuilt
        // after the click.
        assertEquals("Subscribe", plans.getChildAt(1).findViewById<Button>(R.id.subscribe_button).text.toString())
    }

    private fun contactForm(): ContactForm {
        host.openDrawerItem(R.id.nav_contact)
        host.run(200)
        // The contact form lives in MainFragment's child fragment manager under the tag "contact";
        // the cast throws if it is absent.
        val main = host.activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().first()
        return main.childFragmentManager.findFragmentByTag("contact") as ContactForm
    }

    @Test
    fun aContactMailReachesTheServersWithItsFields() {
        val form = contactForm().requireView()
        // The form takes the screen's width, so that its fields show whole.
        assertEquals(host.activity.window.decorView.width, form.rootView.width)
        // With name, email and message filled in, send stays disabled until a subject is chosen.
        form.findViewById<EditText>(R.id.contact_name).setText("Ada")
        form.findViewById<EditText>(R.id.contact_email).setText("ada@example.org")
        form.findViewById<EditText>(R.id.contact_message).setText("Where is the barn tape?")
        assertFalse(form.findViewById<View>(R.id.contact_send).isEnabled)
        // Position 1 is a subject open to unpaid users.
        form.findViewById<Spinner>(R.id.contact_subject).setSelection(1)
        host.run(200)
        form.findViewById<View>(R.id.contact_send).performClick()
        // StandInServer records every mail it receives; exactly one is expected.
        host.runUntil { StandInServer.mails.isNotEmpty() }
        val mail = StandInServer.mails.single()
        // Each field of the received mail, read as a string in this order.
        assertEquals(listOf("Ada", "ada@example.org", "Question for The Archivist", "Where is the barn tape?", "archivist", "listener@example.org"),
            listOf("name", "from", "subject", "body", "to", "user").map { mail[it].asString })
        // A confirmation alert follows the send; its positive button closes the form.
        host.runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.run(200)
        // After the alert, the contact fragment is gone from MainFragment.
        assertTrue(host.activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().first()
            .childFragmentManager.findFragmentByTag("contact") == null)
    }

    @Test
    fun anUnpaidUsersSubscribersOnlySubjectBringsTheFreeAlertAndResets() {
        val contact = contactForm()
        val subject = contact.requireView().findViewById<Spinner>(R.id.contact_subject)
        // Position 2 is a subscribers-only subject.
        subject.setSelection(2)
        host.run(200)
        // The free alert is added to the contact form's own fragment manager.
        assertTrue(contact.requireFragmentManager().findFragmentByTag("freeAlert") is FreeAlertFragment)
        // The spinner falls back to position 0, and item 2 is marked applyDisabled.
        assertEquals(0, subject.selectedItemPosition)
        assertTrue(contact.viewModel.arrayList.value!![2].applyDisabled)
        // Send stays disabled after the reset.
        assertFalse(contact.requireView().findViewById<View>(R.id.contact_send).isEnabled)
    }
}
