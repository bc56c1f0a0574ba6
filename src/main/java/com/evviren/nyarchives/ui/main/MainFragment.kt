/*
 * Builds the main screen and routes app events onto it. onViewCreated sets up the drawer, the
 * player animator, the mini player observers and the account-linking prompts. On a first start it
 * also posts the deep-link handling and the newsletter prompt. displayScreen swaps the section
 * navigator in the section container and publishes it as the current navigator, which back presses
 * use. EventBus subscriptions, live only between onStart and onStop, open the drawer, the alerts,
 * the expanded player or a given section. The expanded player is added on expand and removed once
 * its collapse animation ends.
 */
package com.evviren.nyarchives.ui.main

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.evviren.nyarchives.AppPreferences
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.contrarian.ContrarianFragment
import com.evviren.nyarchives.ui.main.contrarian.ContrarianNavigationFragment
import com.evviren.nyarchives.loginManager.Auth0AccountLinking
import com.evviren.nyarchives.loginManager.Auth0AccountLinking.LinkingProcessEvent
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.ui.main.account.LinkingAccountDialogFragment
import com.evviren.nyarchives.ui.main.account.LinkingAccountDialogFragment.LinkingPromptType
import com.evviren.nyarchives.ui.main.albumList.AlbumFragment
import com.evviren.nyarchives.ui.main.contact.ContactForm
import com.evviren.nyarchives.ui.main.expandedPlayer.ExpandedPlayerFragment
import com.evviren.nyarchives.ui.main.faq.FAQFragment
import com.evviren.nyarchives.ui.main.freeAlert.FreeAlertFragment
import com.evviren.nyarchives.ui.main.frontPage.HomePageFragment
import com.evviren.nyarchives.ui.main.frontPage.HomePageNavigationFragment
import com.evviren.nyarchives.ui.main.hearseTheater.HearseTheaterFragment
import com.evviren.nyarchives.ui.main.hearseTheater.HearseTheaterNavigator
import com.evviren.nyarchives.ui.main.newsLetterAlert.NewsLetterAlertFragment
import com.evviren.nyarchives.ui.main.playlists.PlaylistsFragment
import com.evviren.nyarchives.ui.main.settings.AboutFragment
import com.evviren.nyarchives.ui.main.settings.PrivacyFragment
import com.evviren.nyarchives.ui.main.settings.SettingsFragment
import com.evviren.nyarchives.ui.main.settings.TermsAndConditionFragment
import com.evviren.nyarchives.ui.main.subscriptions.SubscriptionFragment
import com.evviren.nyarchives.ui.main.timeline.TimelineFragment
import com.evviren.nyarchives.ui.main.timeline.TimelineNavigationFragment
import com.evviren.nyarchives.ui.view.PdfViewerFragment
import com.evviren.nyarchives.ui.view.TrackInfoView
import com.evviren.nyarchives.ui.view.contentfulPage.ContentfulPageFragment
import com.evviren.nyarchives.utils.PlayerFragmentAnimator
import com.google.android.material.navigation.NavigationView

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The main screen: the drawer with every section, the section on screen, the mini player and the
 * expanded player over them.
 */
class MainFragment : Fragment(), KoinComponent, ExpandedPlayerFragment.Listener {

    class ToggleMenu
    class ShowFreeAlert
    class OfflineAlert
    class ExpandPlayer
    /**
     * Opens the newspaper section at a page. The number reaches its root screen's arguments under
     * PageKey.
     */
    class SwitchToContrarian(val pageNumber: Int)
    /**
     * Opens the movie section. Either id may be null; both reach the root screen's arguments as
     * strings.
     */
    class SwitchToHearseTheater(val movieId: String?, val eventId: String?)
    /**
     * A View visibility constant for the main progress indicator.
     */
    class MainProgressVisibility(val visibility: Int)

    val deeplinkingHandler: DeeplinkingManager = get()
    private val player: MusicPlayer = get()
    private lateinit var drawers: DrawerLayout
    private lateinit var animator: PlayerFragmentAnimator
    /**
     * Kept so that repeated offline events do not stack dialogs.
     */
    private var offlineAlert: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        drawers = view.findViewById(R.id.drawer_layout)
        view.findViewById<NavigationView>(R.id.nav_view)
            .setNavigationItemSelectedListener(MainMenuItemSelectedListener(this, drawers))

        // The animator receives expandPlayer as a callback alongside the containers it moves.
        animator = PlayerFragmentAnimator(
            view.findViewById(R.id.expanded_player_container),
            view.findViewById(R.id.mini_player_container),
            view.findViewById(R.id.main_content),
            view.findViewById(R.id.dim_background),
            ::expandPlayer
        )
        val miniPlayer = view.findViewById<TrackInfoView>(R.id.mini_player)
        // Both observers are tied to viewLifecycleOwner. They stop with the view and are not
        // doubled when the view is made again.
        player.observeNowPlaying(viewLifecycleOwner, Observer { miniPlayer.updateNowPlaying(it) })
        player.observePlaybackQuality(viewLifecycleOwner, Observer { miniPlayer.updateQuality(it) })

        // Every linking result goes through showLinking, only while this view exists.
        get<Auth0AccountLinking>().observeShouldPresentAPopupFragment(viewLifecycleOwner, Observer { showLinking(it) })

        (childFragmentManager.findFragmentById(R.id.main_section_container) as? SectionNavigationFragment)?.let {
            // After a recreation, the restored navigator is published again, since the static weak
            // reference may hold the old one or none.
            SectionNavigationFragment.currentNavigator = WeakReference(it)
        }
        // Runs only on a first creation, so a restored screen neither handles the link again nor
        // shows the newsletter twice.
        if (savedInstanceState == null) {
            // Posted to run after the rest of this setup has finished.
            view.post(MainDeeplinkRunnable(this))
            if (get<AppPreferences>().needsToShowNewsletter) {
                NewsLetterAlertFragment().show(childFragmentManager, "newsletter")
            }
        }
    }

    /**
     * An expanded player that the fragment manager restores is also attached here, so the listener
     * is set here rather than only where the fragment is created.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        (childFragment as? ExpandedPlayerFragment)?.listener = this
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the fragment is started, so events sent in the background do not
        // reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Shows the section of a drawer item from its root screen; the arguments go to the root. Each
     * section is one line of the `when`: its drawer item id -> its navigator to its root screen,
     * such as `R.id.nav_home -> HomePageNavigationFragment() to HomePageFragment()`.
     */
    fun displayScreen(menuItemId: Int, arguments: Bundle? = null) {
        // For nav_contact, the form opens as a dialog, and the null section leaves the current
        // screen as it is. Any unknown id also does nothing.
        val section: Pair<SectionNavigationFragment, Fragment>? = when (menuItemId) {
            R.id.nav_home -> HomePageNavigationFragment() to HomePageFragment()
            R.id.nav_timeline -> TimelineNavigationFragment() to TimelineFragment()
            R.id.nav_newspaper -> ContrarianNavigationFragment() to ContrarianFragment()
            R.id.nav_movie_night -> HearseTheaterNavigator() to HearseTheaterFragment()
            R.id.nav_albums -> SectionNavigationFragment() to AlbumFragment()
            R.id.nav_playlists -> SectionNavigationFragment() to PlaylistsFragment()
            R.id.nav_settings -> SectionNavigationFragment() to SettingsFragment()
            R.id.nav_about -> SectionNavigationFragment() to ContentfulPageFragment.withPage(AboutFragment(), "about")
            R.id.nav_faq -> SectionNavigationFragment() to ContentfulPageFragment.withPage(FAQFragment(), "faq")
            R.id.nav_privacy -> SectionNavigationFragment() to PdfViewerFragment.withAsset(PrivacyFragment(), "privacy.pdf")
            R.id.nav_terms -> SectionNavigationFragment() to PdfViewerFragment.withAsset(TermsAndConditionFragment(), "terms.pdf")
            R.id.nav_subscriptions -> SectionNavigationFragment() to SubscriptionFragment()
            R.id.nav_contact -> { ContactForm().show(childFragmentManager, "contact"); null }
            else -> null
        }
        val (navigator, root) = section ?: return
        // Without new arguments, the root keeps any arguments it was given when it was made.
        root.arguments = arguments ?: root.arguments
        navigator.rootFragment = root
        // commitNow runs the transaction at once, so the navigator is in place before it is
        // published as current.
        childFragmentManager.beginTransaction().replace(R.id.main_section_container, navigator).commitNow()
        SectionNavigationFragment.currentNavigator = WeakReference(navigator)
        // Keeps the drawer's highlight correct when an event, rather than the drawer, opens a
        // section.
        view?.findViewById<NavigationView>(R.id.nav_view)?.setCheckedItem(menuItemId)
    }

    fun showPlayerAnimated() {
        // The fragment is added and its container made visible before the slide-up animation
        // starts on it.
        expandPlayer(true)
        animator.animateExpandedPlayerContainerFromBottomToTop()
    }

    /** Puts the expanded player in its container, or takes it down. */
    private fun expandPlayer(expand: Boolean) {
        // With no view there is no container, so nothing changes.
        val container = view?.findViewById<FrameLayout>(R.id.expanded_player_container) ?: return
        if (expand) {
            container.visibility = View.VISIBLE
            // A repeated expand keeps the existing expanded player instead of adding a second one.
            if (childFragmentManager.findFragmentById(R.id.expanded_player_container) == null) {
                childFragmentManager.beginTransaction().add(R.id.expanded_player_container, ExpandedPlayerFragment()).commitNow()
            }
        } else {
            // On collapse, the container is hidden and the fragment removed only when the
            // slide-down ends. commitNowAllowingStateLoss lets the removal run even if the state
            // was saved meanwhile.
            animator.animateExpandedPlayerContainerToBottom {
                container.visibility = View.GONE
                childFragmentManager.findFragmentById(R.id.expanded_player_container)?.let {
                    childFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Both collapse callbacks take the same animated path down.
     */
    override fun onPlayerContracted() = expandPlayer(false)

    override fun animateExpandedPlayerContainerToBottom() = expandPlayer(false)

    override fun animateExpandedPlayerContainerToTop() = animator.animateExpandedPlayerContainerToTop()

    /**
     * Hands back whatever the animator computes for this scroll distance.
     */
    override fun onScroll(distanceY: Float): Int = animator.onScrollHandlerForCollapsingPlayer(distanceY)

    /** The prompts and messages of account linking. */
    private fun showLinking(result: Auth0AccountLinking.LinkingProcessResult) {
        // Popup events map to a prompt type. Message events show a toast and yield null, which
        // returns before any dialog is shown.
        val prompt = when (result.linkingProcessEvent) {
            LinkingProcessEvent.SHOW_CREATE_PASSWORD_POPUP -> LinkingPromptType.CREATE_PASSWORD
            LinkingProcessEvent.SHOW_DUPLICATE_ACCOUNT_POPUP -> LinkingPromptType.DUPLICATE_ACCOUNT
            LinkingProcessEvent.SHOW_DUPLICATE_SUBSCRIPTION_POPUP -> LinkingPromptType.DUPLICATE_SUBSCRIPTION
            LinkingProcessEvent.SHOW_PLEASE_LOGIN_WITH_EMAIL_POPUP -> LinkingPromptType.LOGIN_WITH_EMAIL
            LinkingProcessEvent.SHOW_CREATION_SUCCESS_MESSAGE,
            LinkingProcessEvent.SHOW_LINKING_SUCCESS_MESSAGE,
            LinkingProcessEvent.SHOW_LINKING_ERROR_MESSAGE -> {
                Toast.makeText(context, result.anyMessage, Toast.LENGTH_LONG).show()
                null
            }
            LinkingProcessEvent.SHOW_LOGOUT_MESSAGE_AFTER_SUCCESS -> {
                Toast.makeText(context, R.string.linking_signed_out, Toast.LENGTH_LONG).show()
                null
            }
            LinkingProcessEvent.SHOW_CONTACT_FORM -> {
                ContactForm().show(childFragmentManager, "contact")
                // Shown once: a later main screen does not open it again.
                get<Auth0AccountLinking>().reestablishLinkingProcessResultState()
                null
            }
            else -> null
        } ?: return
        // Only one linking dialog shows at a time; a result that arrives while it is open is
        // dropped.
        if (childFragmentManager.findFragmentByTag("linking") == null) {
            LinkingAccountDialogFragment.withPrompt(prompt).show(childFragmentManager, "linking")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onToggleMenu(event: ToggleMenu) {
        // The same event opens a closed drawer and closes an open one.
        if (drawers.isDrawerOpen(GravityCompat.START)) drawers.closeDrawers()
        else drawers.openDrawer(GravityCompat.START)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowFreeAlert(event: ShowFreeAlert) {
        // Runs before the alert, so a song link that led here counts as done.
        finishSongLink()
        if (childFragmentManager.findFragmentByTag("freeAlert") == null) {
            FreeAlertFragment().show(childFragmentManager, "freeAlert")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOfflineAlert(event: OfflineAlert) {
        // A second offline event while the dialog is showing is ignored.
        if (offlineAlert?.isShowing == true) return
        offlineAlert = AlertDialog.Builder(context)
            .setTitle(R.string.offline_title)
            .setMessage(R.string.offline_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpandPlayer(event: ExpandPlayer) {
        // Marks a song link finished before the player slides up.
        finishSongLink()
        showPlayerAnimated()
    }

    /** A song link is done once it has played or brought the free alert, so it is not handled again. */
    private fun finishSongLink() {
        // Example: a song link in PROCESSING that ends in the expanded player or the free alert is
        // marked finished here. A link of any other type, or one not in PROCESSING, is left as it
        // is.
        if (deeplinkingHandler.currentStatus() == DeeplinkingManager.CurrentDeeplinkStatus.PROCESSING &&
            deeplinkingHandler.currentDeeplinkType?.navigationAction?.isSong() == true) {
            deeplinkingHandler.markCurrentDeeplinkStatusAsFinished()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSwitchToContrarian(event: SwitchToContrarian) {
        // The page number reaches the newspaper root through displayScreen's arguments.
        displayScreen(R.id.nav_newspaper, Bundle().apply { putInt("PageKey", event.pageNumber) })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSwitchToHearseTheater(event: SwitchToHearseTheater) {
        // Null ids are still put, so both keys exist even when their values are null.
        displayScreen(R.id.nav_movie_night, Bundle().apply {
            putString("FilmId", event.movieId)
            putString("FilmCategoryId", event.eventId)
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainProgressVisibility(event: MainProgressVisibility) {
        // With no view, nothing changes.
        view?.findViewById<View>(R.id.main_progress)?.visibility = event.visibility
    }
}
