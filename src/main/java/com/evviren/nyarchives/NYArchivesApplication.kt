/*
 * Sets up the process at launch: a global crash handler that logs and then passes on, analytics,
 * the Koin dependency graph, Kovenant, activity lifecycle logging and a process-level lifecycle
 * observer. The Koin module holds singletons shared by every injector, plus factories that build a
 * new view model on each request from those singletons. The observer starts the connection monitor
 * when the app comes to the foreground and stops it in the background. On resume it runs one
 * refresh if AppPreferences asks for it. Any get or inject depends on startKoin having run first,
 * which is why onCreate keeps its order.
 */
package com.evviren.nyarchives

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.refreshManager.RefreshManager
import com.evviren.nyarchives.utils.ConnectionMonitor
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.database.FTS5Database
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.loginManager.Auth0AccountLinking
import com.evviren.nyarchives.loginManager.LoginManager
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.evviren.nyarchives.notifications.services.FirebaseService
import com.evviren.nyarchives.playback.VideoPlayer
import com.evviren.nyarchives.ui.main.MainViewModel
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsModel
import com.evviren.nyarchives.ui.main.frontPage.HomePageModel
import com.evviren.nyarchives.ui.main.playlists.PlaylistViewModel
import com.evviren.nyarchives.ui.main.timeline.TimelineViewModel
import com.evviren.nyarchives.ui.search.SearchViewModel
import com.evviren.nyarchives.utils.DisplayUtils

import nl.komponents.kovenant.android.startKovenant

import org.koin.android.ext.android.startKoin
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.koin.standalone.inject
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

/**
 * Definitions marked single are created once, on first request, and then shared. Definitions
 * marked factory build a new object on every request.
 */
val archivesModule = module {
    single { AppPreferences(get<Context>()) }
    single { RefreshManager(androidContext()) }
    single { LoginManager(androidContext()) }
    single { NYDatabase(androidContext()) }
    single { FTS5Database(androidContext()) }
    single { DisplayUtils(androidContext()) }
    single { MusicPlayer(androidContext()) }
    single { VideoPlayer(androidContext()) }
    single { Subscription(androidContext()) }
    single { ConnectionMonitor() }
    single { DeeplinkingManager() }
    single { FirebaseService() }
    // Receives the Application itself, because it registers for activity callbacks on it.
    single { ActivitiesLifecycleCallback(androidApplication()) }
    single { Auth0AccountLinking(androidContext()) }

    // Each get() is resolved by parameter type from the singletons above. A type with no
    // definition only fails when the view model is first requested.
    factory { MainViewModel(get()) }
    factory { TimelineViewModel(get(), get()) }
    factory { HomePageModel(get()) }
    factory { AlbumDetailsModel(get()) }
    factory { PlaylistViewModel() }
    factory { SearchViewModel(get(), get()) }
}

class NYArchivesApplication : Application(), KoinComponent, Thread.UncaughtExceptionHandler {

    private val TAG = "NYA Application"

    /** The handler in place before this one, such as the platform's, which ends the process. */
    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Logs the failure and then calls the handler that was in place before. If there was none,
     * logging is the only thing that happens.
     */
    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        Log.e("[EXCEPTION]", "Message ${throwable?.localizedMessage}", throwable)
        defaultExceptionHandler?.uncaughtException(thread, throwable)
    }

    override fun onCreate() {
        super.onCreate()
        // Installed before the rest of setup so that later failures are logged, then passed on to
        // the previous handler. Where one process makes this application more than once (tests
        // do), an earlier instance is passed over for the handler that it found.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            .let { if (it is NYArchivesApplication) it.defaultExceptionHandler else it }
        Thread.setDefaultUncaughtExceptionHandler(this)
        Analytics.configure(this)
        // Must come before the get on the next lines and before any observer event that uses
        // inject.
        startKoin(this, listOf(archivesModule))
        startKovenant()
        // Creates the shared callback singleton here and starts activity logging.
        get<ActivitiesLifecycleCallback>().registerToActivityCallbacks()
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * This is a property initializer, so it runs when the object is constructed, before onCreate.
     * That makes it non-null when onCreate adds it.
     */
    private val lifecycleObserver = object : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onForeground() {
            // The lazy inject returns the same Koin singleton on each event, so start and stop act
            // on one monitor.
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
                // The flag is cleared only after refresh returns. If refresh throws, the flag
                // stays true and the refresh is tried again on the next resume.
                appPreferences.needToForceRefresh = false
            }
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // The injected player is the shared singleton, so shutting it down here stops whatever the
        // rest of the app was playing.
        val musicPlayer: MusicPlayer by inject()
        musicPlayer.shutdown()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
    }
}
