/*
 * Runs an Android service that mirrors the injected MusicPlayer into a MediaSessionCompat and a
 * media-style notification. Controls can arrive as session callbacks, as service start intents
 * from notification buttons, or as broadcasts, and each path ends in the same player calls:
 * resume, pause, nextTrack or previousTrack. Callers push state through updateMetadata, which sets
 * the session metadata and playback state and then rebuilds the notification. wasPlaying carries
 * the last play or pause button between updates, and notificationId tracks the posted id so that
 * it can be cancelled later. onCreate must run before any update, because mediaSession is
 * lateinit.
 */
package com.evviren.nyarchives.playback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioFocusRequest
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.evviren.nyarchives.R

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

const val NYMediaSessionServiceName = "com.nyarchives.NYMediaSession"

/**
 * Works as both a started and a bound service, and it resolves its player through Koin when the
 * instance is constructed.
 */
class NYMediaSession : Service(), KoinComponent {

    /**
     * Every control path in this class ends in a call on this player.
     */
    private val player: MusicPlayer = get()
    private var audioFocusRequest: AudioFocusRequest? = null
    lateinit var mediaSession: MediaSessionCompat
    lateinit var mediaController: MediaControllerCompat
    /**
     * Records whether the last notification showed Pause, so a Buffering state keeps that same
     * button instead of switching to Play.
     */
    private var wasPlaying = false

    /**
     * Also the fallback id returned by activeNotificationId, so the two values must stay equal.
     */
    private var notificationId = 1234

    /**
     * Hands back the service instance itself, so a bound client can call updateMetadata on it
     * directly.
     */
    inner class MyBinder : Binder() {
        fun getService() : NYMediaSession
        {
            return this@NYMediaSession
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return MyBinder()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // The session stays for a client that binds again while the service is still started; it
        // is released with the service in onDestroy.
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // This uses the tracked id, which activeNotificationId may have replaced with the id of a
        // notification that is already posted.
        notificationManager.cancel(notificationId)
        return super.onUnbind(intent)
    }

    /**
     * Notification buttons land here through PendingIntent.getService; a null intent is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { onHandleIntent(it) }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Maps the intent action to a PlaybackAction by constant name: for example, the action "Next"
     * calls player.nextTrack(). An unknown action makes valueOf throw, and the catch drops that
     * intent; a null action and Stop do nothing.
     */
    fun onHandleIntent(intent: Intent) {
        try {
            val playbackAction = intent.action?.let { PlaybackAction.valueOf(it) }
            when (playbackAction) {
                PlaybackAction.Play -> {
                    player.resume()
                }
                PlaybackAction.Pause -> {
                    player.pause()
                }
                PlaybackAction.Next -> {
                    player.nextTrack()
                }
                PlaybackAction.Previous -> {
                    player.previousTrack()
                }
                PlaybackAction.Stop, null -> {
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * The order matters here: the session gets its flags and an initial paused state at position
     * 0, then its controller and callback, then it becomes active, and the receiver is registered
     * last.
     */
    override fun onCreate() {
        super.onCreate()
        val name = ComponentName(applicationContext, NYMediaSession::class.java)

        mediaSession = MediaSessionCompat(
            applicationContext,
            "NYPlayerService",
            name,
            null
        )
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        // Gives controllers a paused state with only play/pause allowed before the first
        // updateMetadata call.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .build()
        )
        val token = mediaSession.sessionToken
        mediaController = MediaControllerCompat(applicationContext, token)
        mediaSession.setCallback(transportControlsCallack)
        mediaSession.isActive = true

        // Registering the receiver here pairs with the unregister call in onDestroy; a second
        // registration without that pairing would leak the receiver.
        registerMediaButtons()
    }

    override fun onDestroy() {
        // The receiver is unregistered before the session is released, so no late broadcast
        // reaches a released session.
        applicationContext.unregisterReceiver(mediaButtonReciever)
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * When nowPlaying or playbackState is null, empty metadata is published and the notification
     * is cancelled, while the previous playback state is left as it was. The session is set active
     * again on every call.
     */
    fun updateMetadata(nowPlaying: NowPlaying?, playbackState: PlaybackState?, image: Bitmap?) {
        val mediaMetadata = MediaMetadataCompat.Builder()
        mediaSession.isActive = true
        if (nowPlaying != null && playbackState != null) {
            mediaMetadata
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlaying.track.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, nowPlaying.track.albumTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlaying.track.trackTitle)
                .putLong(
                    MediaMetadataCompat.METADATA_KEY_DURATION,
                    (nowPlaying.duration?.toLong() ?: 0L) * 1000L
                )

            val playbackStateBuilder = PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE)
            // States other than Paused, LivePlay and CachePlay leave the builder's default state in
            // place.
            // The elapsedRealtime timestamp lets controllers extrapolate the position.
            if (playbackState.playerState == PlayerState.Paused) {
                // Converts seconds to milliseconds, so 42 becomes 42000; the state, not the speed
                // of 1.0, tells controllers that the position is not advancing.
                playbackStateBuilder.setState(
                    PlaybackStateCompat.STATE_PAUSED,
                    playbackState.playedSeconds * 1000L,
                    1.0f,
                    SystemClock.elapsedRealtime()
                )
            } else if (playbackState.playerState == PlayerState.LivePlay || playbackState.playerState == PlayerState.CachePlay) {
                playbackStateBuilder.setState(
                    PlaybackStateCompat.STATE_PLAYING,
                    playbackState.playedSeconds * 1000L,
                    1.0f,
                    SystemClock.elapsedRealtime()
                )
            }
            mediaSession.setPlaybackState(playbackStateBuilder.build())
            if (image != null) {
                // The same bitmap is stored under both art keys.
                mediaMetadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, image)
                mediaMetadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, image)
            }
        }
        mediaSession.setMetadata(mediaMetadata.build())
        updateNotification(nowPlaying, playbackState, image)
    }

    /**
     * On API 23 and later, it takes the id of the first notification this app has posted and
     * stores it so that later cancels reach it. Otherwise, or when nothing is posted, it falls
     * back to 1234.
     */
    private fun activeNotificationId(notificationManager: NotificationManager): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNotifications = notificationManager.activeNotifications
            if (activeNotifications.isNotEmpty()) {
                notificationId = activeNotifications[0].id
                return activeNotifications[0].id
            }
        }
        return 1234
    }

    /**
     * Builds a notification with previous, an optional play or pause button, and next. Null input
     * cancels the notification instead.
     */
    fun updateNotification(nowPlaying: NowPlaying?, playbackState: PlaybackState?, image: Bitmap?) {
        if (nowPlaying != null && playbackState != null) {
            val notificationBuilder =
                NotificationCompat.Builder(applicationContext, "NYAudioPlayer")
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(nowPlaying.track.trackTitle)
                    .setContentText(nowPlaying.track.artist)
                    .setSubText(nowPlaying.playlistTitle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setShowWhen(false)
                    .setStyle(
                        MediaStyle().setMediaSession(mediaSession.sessionToken)
                            .setShowActionsInCompactView(0, 1, 2)
                    )

            notificationBuilder.addAction(
                createAction(
                    android.R.drawable.ic_media_previous,
                    "previous",
                    PlaybackAction.Previous
                )
            )

            // Traced cases: Paused gives Play and clears wasPlaying. Buffering after Pause was
            // shown keeps Play, and Buffering after Play keeps Pause. LivePlay and CachePlay give
            // Pause and set wasPlaying. Any other state adds no middle button and leaves
            // wasPlaying unchanged.
            when {
                playbackState.playerState == PlayerState.Paused || (!wasPlaying && playbackState.playerState == PlayerState.Buffering) -> {
                    notificationBuilder.addAction(
                        createAction(
                            android.R.drawable.ic_media_play,
                            "play",
                            PlaybackAction.Play
                        )
                    )
                    wasPlaying = false
                }
                playbackState.playerState != PlayerState.LivePlay && playbackState.playerState != PlayerState.CachePlay && !(wasPlaying && playbackState.playerState == PlayerState.Buffering) -> {
                    // With only two actions, the compact indexes 0, 1 and 2 would name a missing
                    // third action, so the style is replaced by one without compact indexes.
                    notificationBuilder.setStyle(
                        MediaStyle().setMediaSession(mediaSession.sessionToken)
                    )
                }
                else -> {
                    notificationBuilder.addAction(
                        createAction(
                            android.R.drawable.ic_media_pause,
                            "pause",
                            PlaybackAction.Pause
                        )
                    )
                    wasPlaying = true
                }
            }

            notificationBuilder.addAction(
                createAction(
                    android.R.drawable.ic_media_next,
                    "next",
                    PlaybackAction.Next
                )
            )

            val notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is recreated on every update; creating a channel whose id already exists
            // does not reset the user's settings, and low importance keeps updates silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    "NYAudioPlayer",
                    "NYAudioPlayer",
                    NotificationManager.IMPORTANCE_LOW
                )
                notificationManager.createNotificationChannel(notificationChannel)
                notificationBuilder.setChannelId("NYAudioPlayer")
            }
            if (image != null) {
                notificationBuilder.setLargeIcon(image)
            }
            val notification = notificationBuilder.build()
            notificationManager.notify(activeNotificationId(notificationManager), notification)
        } else {
            val notificationManager =
                applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        }
    }

    /**
     * Each filter action is a PlaybackAction name, which is the same string that createAction and
     * onHandleIntent use.
     */
    private fun registerMediaButtons() {
        val filter = IntentFilter()
        for (action in PlaybackAction.values()) {
            filter.addAction(action.toString())
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
            // reaching this receiver.
            applicationContext.registerReceiver(mediaButtonReciever, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(mediaButtonReciever, filter)
        }
    }

    private val mediaButtonReciever = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, intent: Intent?) {
            intent?.let { onHandleIntent(it) }
        }
    };

    /**
     * Handles media buttons and controller transport calls. Only these four controls are
     * overridden, so other commands fall through to the default no-op.
     */
    private val transportControlsCallack = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()
            player.resume()
        }

        override fun onPause() {
            super.onPause()
            player.pause()
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            player.nextTrack()
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            player.previousTrack()
        }
    }

    private fun createAction(
        icon: Int,
        title: String,
        action: PlaybackAction
    ): NotificationCompat.Action {
        // Intents that differ only by action are not equal, so request code 1 still yields a
        // separate PendingIntent per button. An existing one for the same action is reused.
        val intent = Intent(applicationContext, NYMediaSession::class.java)
        intent.action = action.toString()

        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        val pendingIntent = PendingIntent.getService(applicationContext, 1, intent, PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()
    }

    /**
     * The constant names form the intent action strings through toString and valueOf, so renaming
     * one changes what the notifications send and what the receiver matches.
     */
    enum class PlaybackAction {
        Play,
        Pause,
        Previous,
        Next,
        Stop
    }
}
