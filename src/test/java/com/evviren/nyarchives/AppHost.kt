package com.evviren.nyarchives

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evviren.nyarchives.playback.PlayerHost
import com.evviren.nyarchives.refreshManager.RefreshManager
import com.evviren.nyarchives.ui.main.MainActivity
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.utils.ConnectionMonitor
import com.google.android.material.navigation.NavigationView

import java.time.Duration

import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import standin.SignInBrowser
import standin.StandInServer

/**
 * The app as its user starts it, in a test: the servers' stand-in, the player services, the
 * launcher activity signed in on the stand-in's sign-in page, after its refreshes have completed.
 */
class AppHost(intent: Intent? = null, email: String = "listener@example.org", connection: String? = null) {
    val app: ActivityController<MainActivity>
    val activity get() = app.get()
    var refreshes = 0

    init {
        StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        PlayerHost.start(context)
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshes++ }
        }, IntentFilter(RefreshManager.RefreshCompletedAction))
        SignInBrowser.install()
        startProviders(context)
        // ProcessLifecycleOwner is one for the whole JVM: after an earlier test it no longer
        // reports this app's start, which starts the connection monitor.
        GlobalContext.get().get<ConnectionMonitor>().start(context)
        app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try {
            assertTrue(SignInBrowser.signIn(email, connection))
            // The signed-out refresh, then the signed-in one's home items and its end.
            runUntil { refreshes >= 3 && !refreshing }
            run(200)
        } catch (e: Throwable) {
            // A start that failed leaves no activity or server behind for the next test.
            stop()
            throw e
        }
    }

    companion object {
        /** What Android does at the process's start and Robolectric does not: creates the manifest's content providers. */
        fun startProviders(context: Context) = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
            .providers?.forEach { context.contentResolver.acquireContentProviderClient(it.authority)?.close() }
    }

    /**
     * The activity leaves the event bus, which outlives the test, once a refresh still running has
     * ended: its work and broadcasts would otherwise reach the next test's app.
     */
    fun stop() {
        runUntil { !refreshing }
        run(200)
        app.pause().stop().destroy()
        StandInServer.stop()
    }

    /** Whether a refresh is running: RefreshManager keeps it to itself. */
    private val refreshing get() = RefreshManager::class.java.getDeclaredField("working")
        .apply { isAccessible = true }.getBoolean(GlobalContext.get().get<RefreshManager>())

    val navigator get() = SectionNavigationFragment.currentNavigator!!.get()!!

    /** The screen on top of the current section. */
    fun top(): Fragment = navigator.childFragmentManager.fragments.last()

    fun openDrawerItem(id: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        run(200)
    }

    /** Runs the main looper's clock forward. */
    fun run(millis: Long) = repeat((millis / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Lets background work and the main looper run until the condition holds (30 s at most). */
    fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }
}
