package com.evviren.nyarchives

import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.database.FTS5Database
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.loginManager.Auth0AccountLinking
import com.evviren.nyarchives.loginManager.LoginManager
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.evviren.nyarchives.notifications.services.FirebaseService
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.VideoPlayer
import com.evviren.nyarchives.refreshManager.RefreshManager
import com.evviren.nyarchives.ui.main.MainViewModel
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsModel
import com.evviren.nyarchives.ui.main.frontPage.HomePageModel
import com.evviren.nyarchives.ui.main.playlists.PlaylistViewModel
import com.evviren.nyarchives.ui.main.timeline.TimelineViewModel
import com.evviren.nyarchives.ui.search.SearchViewModel
import com.evviren.nyarchives.utils.ConnectionMonitor
import com.evviren.nyarchives.utils.DisplayUtils

import android.content.Context

import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

/**
 * Each single is created on first request, then reused for the container's life.
 */
val archivesModule = module {
    // get<Context>() resolves the same Context as androidContext(); both fail at first use unless
    // Koin was started with a context.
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
    // androidApplication() requires the context given to Koin to be an Application.
    single { ActivitiesLifecycleCallback(androidApplication()) }
    single { Auth0AccountLinking(androidContext()) }

    // Each factory builds a fresh view model on every injection, so no state is shared between
    // screens; every get() is resolved by type from the singles above.
    factory { MainViewModel(get()) }
    factory { TimelineViewModel(get(), get()) }
    factory { HomePageModel(get()) }
    factory { AlbumDetailsModel(get()) }
    factory { PlaylistViewModel() }
    factory { SearchViewModel(get(), get()) }
}
