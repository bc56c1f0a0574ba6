/*
 * Hosts the main screen and connects app-wide signals to it. onCreate registers for EventBus
 * events and for the refresh-completed local broadcast. It publishes itself to RefreshManager as a
 * weak reference and checks the launch intent for a link, then starts the player and the refresh.
 * onDestroy unregisters both listeners. Events reset the screen or change its orientation. Back
 * presses pop the current section's stack before they leave the activity.
 */
package com.evviren.nyarchives.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evviren.nyarchives.AppPreferences
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.LastUpdate
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.refreshManager.RefreshManager

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.koin.standalone.inject

/**
 * The launcher activity: it hosts MainFragment, starts the content refresh and the player, and
 * hands each nyarchives:// link it is opened with to the DeeplinkingManager.
 */
class MainActivity : AppCompatActivity(), KoinComponent {

    /** Brings the app back to a fresh main screen and refreshes, which signs in again when needed. */
    class ResetEvent
    /**
     * Carries a screen orientation constant that onChangeOrientation sets as requestedOrientation.
     */
    class ChangeOrientation(val orientation: Int)

    private val deeplinkingManager: DeeplinkingManager by inject()

    /** A link that waited for the sign-in is opened once a refresh has got through and content has synced. */
    private val refreshCompleted = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Acts only when no link is being processed and the database holds a last-update
            // record, that is, once content has synced at least once.
            if (deeplinkingManager.currentStatus() == DeeplinkingManager.CurrentDeeplinkStatus.STAND_BY &&
                get<NYDatabase>().use { LastUpdate.read(this) } != null) {
                deeplinkingManager.checkIfShouldHandleAnyPendingDeeplink(WeakReference(this@MainActivity))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        // The receiver and EventBus are registered before the refresh starts below, so a
        // completion signal from that refresh is not missed.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(refreshCompleted, IntentFilter(RefreshManager.RefreshCompletedAction))
        // RefreshManager holds only a weak reference, so it does not keep a destroyed activity
        // alive. LoginManager.login reads this reference to find a screen to sign in on.
        get<RefreshManager>().mainActivity = WeakReference(this)
        deeplinkingManager.checkIfShouldDealWithADeeplink(WeakReference(this))
        // On recreation the fragment manager restores MainFragment, so the fragment is added only
        // the first time.
        if (savedInstanceState == null) showMainFragment()
        get<MusicPlayer>().startup()
        deeplinkingManager.checkIfShouldDoRefresh()
        getViewModel<MainViewModel>().refresh()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of the activity's intent see this new link rather than the one it was
        // launched with.
        setIntent(intent)
        // A pending link is handled at once only when the new intent was taken as a link.
        if (deeplinkingManager.checkIfShouldDealWithADeeplink(WeakReference(this))) {
            deeplinkingManager.checkIfShouldHandleAnyPendingDeeplink(WeakReference(this))
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshCompleted)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        val navigator = SectionNavigationFragment.currentNavigator?.get()
        // A navigator with one screen is at its root, so back then leaves the activity instead of
        // popping.
        if (navigator != null && navigator.isAdded && navigator.screens.size > 1) {
            navigator.pop()
        } else {
            super.onBackPressed()
        }
    }

    private fun showMainFragment() {
        supportFragmentManager.beginTransaction().replace(R.id.main_container, MainFragment()).commitNow()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResetEvent(event: ResetEvent) {
        // Preferences are reset before the fresh main fragment is shown and the refresh runs.
        get<AppPreferences>().reset()
        showMainFragment()
        getViewModel<MainViewModel>().refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeOrientation(event: ChangeOrientation) {
        requestedOrientation = event.orientation
    }
}
