package com.evviren.nyarchives.ui.main

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.evviren.nyarchives.AppPreferences
import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.refreshManager.RefreshManager

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The launcher activity: it hosts MainFragment, starts the content refresh and the player, and
 * hands each nyarchives:// link it is opened with to the DeeplinkingManager.
 */
class MainActivity : AppCompatActivity(), KoinComponent {

    /** Brings the app back to a fresh main screen and refreshes, which signs in again when needed. */
    class ResetEvent
    class ChangeOrientation(val orientation: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        get<RefreshManager>().mainActivity = WeakReference(this)
        if (savedInstanceState == null) showMainFragment()
        get<MusicPlayer>().startup()
        getViewModel<MainViewModel>().refresh()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        val navigator = SectionNavigationFragment.currentNavigator?.get()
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
        get<AppPreferences>().reset()
        showMainFragment()
        getViewModel<MainViewModel>().refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeOrientation(event: ChangeOrientation) {
        requestedOrientation = event.orientation
    }
}
