package com.evviren.nyarchives

import android.app.Application
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.refreshManager.RefreshManager
import com.evviren.nyarchives.utils.ConnectionMonitor

import nl.komponents.kovenant.android.KovenantAndroid

import org.koin.android.ext.android.startKoin
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class NYArchivesApplication : Application(), KoinComponent, Thread.UncaughtExceptionHandler {

    private val TAG = "NYA Application"

    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        Log.e("[EXCEPTION]", "Message ${throwable?.localizedMessage}", throwable)
    }

    override fun onCreate() {
        super.onCreate()
        // Installed before the rest of setup so that later failures are logged. It only logs and
        // does not pass the exception on to any previous handler.
        Thread.setDefaultUncaughtExceptionHandler(this)
        Analytics.configure(this)
        // Koin must be started before any inject() below resolves, including those in the
        // lifecycle observer added next.
        startKoin(this, listOf(archivesModule))
        KovenantAndroid.startKovenant()
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * Property initializers run in the constructor, so this exists before onCreate() registers it.
     */
    private val lifecycleObserver = object : LifecycleObserver {

        // Process-wide events fire on the first activity start and the last stop. They do not fire
        // for each activity.
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onForeground() {
            val connectionMonitor: ConnectionMonitor by inject()
            connectionMonitor.start(this@NYArchivesApplication)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onBackground() {
            val connectionMonitor: ConnectionMonitor by inject()
            connectionMonitor.stop(this@NYArchivesApplication)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            val appPreferences: AppPreferences by inject()
            if (appPreferences.needToForceRefresh) {
                val refreshManager: RefreshManager by inject()
                refreshManager.refresh()
                Log.d(TAG, "RefreshManager.refresh() from OnResume LifecycleEvent")
                // Cleared only after refresh() returns. If refresh() throws, the flag stays set
                // and the refresh is tried again on the next resume.
                appPreferences.needToForceRefresh = false
            }
        }
    }

    /**
     * Android calls onTerminate only in emulated processes, so on devices this player shutdown is
     * not reached.
     */
    override fun onTerminate() {
        super.onTerminate()
        val musicPlayer: MusicPlayer by inject()
        musicPlayer.shutdown()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    }
}
