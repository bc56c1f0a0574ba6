/*
 * Routes a NavigationAction to a handler chosen from its addressLink. Web addresses and relative
 * ticket paths open an external ACTION_VIEW intent, songs are played through the MusicPlayer taken
 * from Koin, and videos play once their asset promise resolves. Album and playlist links open
 * detail fragments through their factories, while theater and news links are posted as
 * MainFragment events on the default EventBus. Most handlers strip a leading "/#" and parse the
 * rest as a Uri, then read ids from query parameters or path segments. The activity is held only
 * weakly, and the web path does nothing once that reference is cleared.
 */
package com.evviren.nyarchives.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.contentful.Contentful
import com.evviren.nyarchives.data.Album
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playlist.PlaylistFactory
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.details.playlistDetails.PlaylistDetailsFragment
import com.evviren.nyarchives.ui.main.moviePlayer.MoviePlayer
import com.evviren.nyarchives.utils.NotFreeError

import java.lang.ref.WeakReference

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.greenrobot.eventbus.EventBus
import org.koin.standalone.KoinComponent

class NavigationLauncher(private var navigationAction: NavigationAction) : KoinComponent {
    private val TAG = "[${this::class.simpleName}]"

    fun executeNavigation(activityRef: WeakReference<Activity?>) {
        Log.d(TAG, "executeNavigation with -> ${navigationAction.addressLink}")
        val addressLink = navigationAction.addressLink
        // Only the first matching branch runs, so a link starting with "http" is opened externally
        // whatever the later predicates would say.
        when {
            addressLink.startsWith("http") -> launchWebPage(navigationAction, activityRef.get()?.applicationContext)
            navigationAction.isHearseThreatre() -> switchToHearseTheater(navigationAction.addressLink)
            navigationAction.isSong() -> playSong(activityRef.get()!!, navigationAction)
            navigationAction.isAlbum() -> showAlbum(navigationAction.addressLink)
            navigationAction.isContrarianPage() -> switchToNews(navigationAction.addressLink)
            navigationAction.isContrarianArticle() -> switchToNews(navigationAction.addressLink)
            navigationAction.isExternalLink() -> launchWebPage(navigationAction, activityRef.get()?.applicationContext)
            navigationAction.isTicket() -> {
                // Ticket links are relative to the web site
                navigationAction.addressLink = Servers.address("https://www.catalog.example") + navigationAction.addressLink
                launchWebPage(navigationAction, activityRef.get()?.applicationContext)
            }
            navigationAction.isVideo() -> launchVideoPlayer(navigationAction, activityRef)
            navigationAction.isPlaylist() -> showPlaylist(navigationAction.addressLink)
            else -> Log.d(TAG, "Nothing to handle")
        }
    }

    private fun launchVideoPlayer(navigationAction: NavigationAction, activityRef: WeakReference<Activity?>) {
        // Dropping "/#" turns a fragment route into a parsable path, e.g. "/#/video?vimeoid=42"
        // becomes "/video?vimeoid=42", and its vimeoid is "42"; without a vimeoid nothing happens.
        val videoUri = Uri.parse(navigationAction.addressLink.removePrefix("/#"))
        videoUri.getQueryParameter("vimeoid")?.let { vId ->
            val assetPromise = Contentful().patchUpAssets(listOf(Asset(vId)))
            // Playback starts on the UI thread only after the asset promise succeeds; this block
            // adds no handler for a failed promise.
            assetPromise successUi { _ ->
                activityRef.get()?.applicationContext?.let { ctx ->
                    MoviePlayer.playOnDemandVideo(ctx, vId)
                } ?: run {
                    throw NullPointerException()
                }
            }
        }
    }

    private fun launchWebPage(navigationAction: NavigationAction,
                              context: Context?) {
        Log.d(TAG, "launchWebPage: ${navigationAction.addressLink}")
        // An empty address is logged and dropped rather than handed to the intent.
        if (navigationAction.addressLink.isNullOrEmpty()) {
            Log.d(TAG, "Address was empty or null!")
            return
        }
        NavigationLauncher.executeExternalLink(context, navigationAction.addressLink)
    }

    private fun playSong(activity: Activity, navigationAction: NavigationAction) {
        val musicPlayer: MusicPlayer = getKoin().get()
        // The track query parameter picks the song; with no track nothing is queued.
        Uri.parse(navigationAction.addressLink.removePrefix("/#")).let { songUri ->
            songUri.getQueryParameter("track")?.let { trackId ->
                PlaylistFactory.songOfTheDay(activity, trackId) successUi { pl ->
                    val playPromise = musicPlayer.playPlaylist(pl)
                    playPromise successUi {
                        // The player is expanded only for song actions that came from a deeplink.
                        if (navigationAction.isSong() && navigationAction.fromDeeplink) {
                            EventBus.getDefault().post(MainFragment.ExpandPlayer())
                        }
                    } failUi { e ->
                        if (e is NotFreeError) {
                            EventBus.getDefault().post(MainFragment.ShowFreeAlert())
                        }
                    }
                } fail { e ->
                    Analytics.reportError("play song", e.message ?: e.toString())
                }
            }
        }
    }

    private fun switchToHearseTheater(addressString: String) {
        val hearseUri = Uri.parse(addressString.removePrefix("/#"))
        var movieId: String? = null
        var eventId: String? = null
        val segs = hearseUri.pathSegments

        // Path segments choose the ids: "/#/movie-night/abc" gives eventId "abc", a three-segment
        // path containing "movies" gives only movieId, and any other three-segment path gives
        // eventId from the second segment and movieId from the third.
        when {
            (segs.size == 2 && addressString.contains("movie-night")) -> {
                eventId = segs[1]
            }
            (segs.size == 3 && addressString.contains("movies")) -> {
                movieId = segs[2]
            }
            (segs.size == 3) -> {
                movieId = segs[2]
                eventId = segs[1]
            }
        }
        // The event is posted even when neither id was found, with both left null.
        EventBus.getDefault().post(MainFragment.SwitchToHearseTheater(movieId = movieId, eventId = eventId))
    }

    private fun showAlbum(addressString: String) {
        val albumUri = Uri.parse(addressString.removePrefix("/#"))
        // When the album lookup returns null, the link is ignored; when it finds an album, the
        // fragment opens by that album's contentfulId rather than the raw query id.
        albumUri.getQueryParameter("id")?.let { aId ->
            Album.withAlbumId(aId)?.let { album ->
                AlbumDetailsFragment.Factory
                    .showForId(album.contentfulId)
            }
        }
    }

    private fun showPlaylist(addressString: String) {
        val playUri = Uri.parse(addressString.removePrefix("/#"))
        playUri.getQueryParameter("id")?.let { pId ->
            Log.d("pushNotification", pId)
            PlaylistDetailsFragment
                .showForId(pId, true)
        }
    }

    private fun switchToNews(addressString: String) {
        val newsUri = Uri.parse(addressString.removePrefix("/#"))
        var pageNumber : Int = 1
        val segs = newsUri.pathSegments

        // The page defaults to 1: "/#/news/3" has two segments and gives page 3, and a non-numeric
        // segment falls back to 1.
        when {
            (segs.size == 3 && addressString.contains("article")) -> {
                pageNumber = segs[2].toIntOrNull() ?: 1
                newsUri.getQueryParameter("id")
            }
            (segs.size == 2) -> {
                pageNumber = segs[1].toIntOrNull() ?: 1
            }

        }
        EventBus.getDefault().post(MainFragment.SwitchToContrarian(pageNumber))
    }

    companion object {
        /**
         * Nothing happens with a null context, and FLAG_ACTIVITY_NEW_TASK is required because
         * callers pass an application context rather than an Activity.
         */
        fun executeExternalLink(context: Context?, addressLink: String) {
            context?.let {
                Intent(Intent.ACTION_VIEW, Uri.parse(addressLink)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }.run {
                    it.startActivity(this)
                }
            }
        }
    }
}
