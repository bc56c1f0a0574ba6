package com.evviren.nyarchives.ui.main

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.evviren.nyarchives.R

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The launcher activity: it hosts MainFragment.
 */
class MainActivity : AppCompatActivity() {

    /** Brings the app back to a fresh main screen, as after signing out. */
    class ResetEvent
    class ChangeOrientation(val orientation: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        if (savedInstanceState == null) showMainFragment()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        val navigator = SectionNavigationFragment.currentNavigator?.get()
        if (navigator != null && navigator.isAdded && navigator.childFragmentManager.fragments.size > 1) {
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
        showMainFragment()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeOrientation(event: ChangeOrientation) {
        requestedOrientation = event.orientation
    }
}
