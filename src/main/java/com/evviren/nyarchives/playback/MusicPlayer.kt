/*
 * Wraps a streaming provider and turns its playback reports into LiveData that the UI observes,
 * plus metadata and artwork for a bound media-session service. startup() must run first: it starts
 * the provider, registers connection, preference, headset and audio-focus listeners, binds the
 * media session and installs infoUpdater; shutdown() undoes the same steps. Each provider report
 * is moved to the UI thread, where it refreshes the now-playing, quality and state LiveData,
 * starts an artwork download when none is held, and pushes metadata to the session. Bitrate
 * choices flow through setBitRate, capped by what the current connection allows, while track
 * changes check the subscription before reaching the provider.
 */
package com.evviren.nyarchives.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.IBinder
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.playlist.Playlist
import com.evviren.nyarchives.playlist.TrackData
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.utils.BitRateAlg
import com.evviren.nyarchives.utils.ConnectionMonitor
import com.evviren.nyarchives.utils.NotFreeError

import java.lang.ref.WeakReference

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.runOnUiThread
import org.koin.standalone.KoinComponent

class MusicPlayer(context: Context) : AnkoLogger, KoinComponent {

    /**
     * Last report from the provider, stored at the end of the infoUpdater callback even when it is
     * null; the skip checks and nextTrack/previousTrack read their index from it.
     */
    internal var currentInfo: MusicPlayerProvider.CurrentInfo? = null


    private var mediaSessionIntent: Intent? = null
    private var mediaSession: NYMediaSession? = null
    /**
     * Set only by playPlaylist when the starting track is allowed, and cleared by clear().
     */
    internal var currentPlaylist: Playlist? = null

    private val connectionMonitor : ConnectionMonitor = getKoin().get()
    private val musicPlayerPreferences: MusicPlayerPreferences
    private val provider: MusicPlayerProvider
    private var headsetMessagesReceiver: HeadsetMessagesReceiver? = null
    val bitRateAlg = BitRateAlg()
    /**
     * Artwork for the current track; together with glideTarget it decides whether a new download
     * may start.
     */
    internal var remoteImage : Bitmap? = null
    /**
     * Stays non-null while a download runs and also after it fails, so a failed image is not
     * retried until the track index changes.
     */
    private var glideTarget : Target<Bitmap>? = null

    private val nowPlayingLiveData = MutableLiveData<NowPlaying?>()

    fun observeNowPlaying(lifecycleOwner: LifecycleOwner, observer: Observer<NowPlaying?>) {
        nowPlayingLiveData.observe( lifecycleOwner, observer)
    }

    private val playbackQualityLiveData = MutableLiveData<PlaybackQuality>()

    fun observePlaybackQuality(lifecycleOwner: LifecycleOwner, observer: Observer<PlaybackQuality>) {
        playbackQualityLiveData.observe(lifecycleOwner, observer)
    }

    private val playbackStateLiveData = MutableLiveData<PlaybackState?>()

    fun observePlaybackState(lifecycleOwner: LifecycleOwner, observer: Observer<PlaybackState?>) {
        playbackStateLiveData.observe(lifecycleOwner, observer)
    }

    private val currentBitrateModeLiveData = MutableLiveData<BitrateMode>()

    fun observeCurrentBitrate(lifecycleOwner: LifecycleOwner, observer: Observer<BitrateMode>) {
        currentBitrateModeLiveData.observe( lifecycleOwner, observer)
    }

    private val availableBitRatesLiveData = MutableLiveData<List<BitrateMode>>()

    fun observeAvailableBitrates(lifecycleOwner: LifecycleOwner, observer: Observer<List<BitrateMode>>) {
        availableBitRatesLiveData.observe(lifecycleOwner, observer)
    }

    fun removeNowPlayingObserver(observer: Observer<NowPlaying?>) {
        nowPlayingLiveData.removeObserver(observer)
    }
    fun removePlaybackQualityObserver(observer: Observer<PlaybackQuality>) {
        playbackQualityLiveData.removeObserver(observer)
    }
    fun removePlaybackStateObserver(observer: Observer<PlaybackState?>) {
        playbackStateLiveData.removeObserver(observer)
    }
    fun removeCurrentBitrateObserver(observer: Observer<BitrateMode>) {
        currentBitrateModeLiveData.removeObserver(observer)
    }
    fun removeAvailableBitrateObserver(observer: Observer<List<BitrateMode>>) {
        availableBitRatesLiveData.removeObserver(observer)
    }
    /**
     * These three read the last posted LiveData value and are null before the first provider
     * report and after clear().
     */
    val nowPlaying : NowPlaying?
        get() = nowPlayingLiveData.value
    val playbackQuality : PlaybackQuality?
        get() = playbackQualityLiveData.value
    val playbackState : PlaybackState?
        get() = playbackStateLiveData.value

    /**
     * Kept by the provider; shutdown() sets it to an empty string.
     */
    var jwtToken: String
        get() = provider.jwtToken
        set(token) { provider.jwtToken = token }

    var context : Context

    init {
        this.context = context
        musicPlayerPreferences = MusicPlayerPreferences(this.context)
        provider = PritaTecProvider(this.context, musicPlayerPreferences)
    }

    val currentBitrateMode : BitrateMode?
        get() = currentBitrateModeLiveData.value
    /**
     * Empty until calculateAvailableBitratesAndValidMode first runs, and also whenever the
     * connection type is None.
     */
    val availableBitRates : List<BitrateMode>
        get() = availableBitRatesLiveData.value ?: emptyList()
    /**
     * With index 2 in a 3-track playlist, 3 < 3 is false; with no report yet the index counts as
     * 0, so a 2-track playlist still reads true.
     */
    val canSkipForward : Boolean
        get() {
            val index = currentInfo?.index ?: 0
            return (index + 1) < (currentPlaylist?.count ?: 0)
        }
    /**
     * Does not look at the playlist: with no report the index is 0, so the result is false.
     */
    val canSkipBackward : Boolean
        get() {
            val index = currentInfo?.index ?: 0
            return (0 <= index - 1)
        }

    /**
     * The service is started before binding with flags 0, so binding does not create it;
     * mediaSession is only set later in mediaConnection, and until then updateExternalMetadata
     * does nothing.
     */
    private fun createBackgroundMediaSession() {
        val mediaSessionIntent = Intent(this.context, NYMediaSession::class.java)
        this.context.startService(mediaSessionIntent)
        this.context.bindService(mediaSessionIntent, mediaConnection, 0)
        shouldUnbindService = true
        this.mediaSessionIntent = mediaSessionIntent
    }

    /**
     * Audio focus is requested here and again on resume and playPlaylist, always for STREAM_MUSIC
     * with AUDIOFOCUS_GAIN.
     */
    fun startup() {
        provider.startup()
        connectionMonitor.addChangeListener(changeListener)
        headsetMessagesReceiver = HeadsetMessagesReceiver.register(this.context, this)
        val audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager?.requestAudioFocus(this.audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        createBackgroundMediaSession()

        musicPlayerPreferences.registerChangeListener(prefsListener)

        // The callback hops to the UI thread because LiveData.value may only be set on the main
        // thread.
        provider.infoUpdater = { info ->
            this.context.runOnUiThread {
                // Going offline posts an alert and pauses, but the rest of the update still runs.
                if (this@MusicPlayer.connectionMonitor.currentTransportType == ConnectionMonitor.TransportType.None) {
                    EventBus.getDefault().post(MainFragment.OfflineAlert())
                    pause()
                }

                // A null report or the Ready state sends the player back to track 0, paused,
                // through resetCurrentPlaylist.
                if (info != null && info.state != PlayerState.Ready) {
                    // A change of track index cancels the old artwork and its download here, so the
                    // check below starts a fresh download for the new track.
                    if ((nowPlaying?.index ?: -1) != info.index) { cancelImageDownload() }
                    // An index past the end of trackData falls back to track 0: with 3 tracks and
                    // index 5, trackData[0] is shown; with no playlist, nowPlaying becomes null.
                    nowPlayingLiveData.value = currentPlaylist?.let {
                        NowPlaying(it.title, info.index,
                                if (it.trackData.size > info.index) { it.trackData[info.index] } else { it.trackData[0] }, info.duration.toInt())
                    }

                    if (Log.isLoggable(loggerTag, Log.INFO)) {
                        Log.i(loggerTag, "Player state: ${info.state}}")
                    }

                    playbackQualityLiveData.value = PlaybackQuality(info.quality, info.bitrate, info.sampleRate, info.numberOfBits)
                    playbackStateLiveData.value = PlaybackState(info.index, info.playedSeconds.toInt(), info.duration.toInt(), info.quality, info.bitrate.toFloat(), info.state)

                    // A download under way, or one that failed, is not started again for this track.
                    if (remoteImage == null && glideTarget == null) { loadImage(info.index) }
                    updateExternalMetadata()
                } else {
                    resetCurrentPlaylist()
                }

                // Written last, so comparisons earlier in the callback still see the previous
                // report.
                currentInfo = info
            }
        }
    }
    /**
     * Clears the Glide request and pushes metadata without an image, so the session never shows
     * the old track's artwork.
     */
    private fun cancelImageDownload() {
        Glide.with(this.context).clear(glideTarget)
        glideTarget = null
        remoteImage = null
        updateExternalMetadata()
    }
    /**
     * Cancels any earlier download first; when there is no playlist, track or image URL it returns
     * with glideTarget null, so the next report tries again.
     */
    internal fun loadImage(index: Int) {
        cancelImageDownload()

        if (null == currentPlaylist) return
        val track =  currentPlaylist?.track(index) ?: return
        if (null == track.imageURL) return

        glideTarget = Glide.with(this.context.applicationContext)
                .asBitmap()
                .load(track.imageURL!!.toString())
                .listener(object : RequestListener<Bitmap> {
                    // Returning false lets Glide handle the failure itself; glideTarget stays set,
                    // which blocks a retry for this track.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean = false

                    // Returning false lets the result still reach the target; the bitmap is stored
                    // and pushed to the session at once.
                    override fun onResourceReady(bitmap: Bitmap?, model: Any?, target: Target<Bitmap>?, source: DataSource?, isFirstResource: Boolean): Boolean {
                        if (null != bitmap) {
                            remoteImage = BitmapDrawable(Resources.getSystem(), bitmap).apply {
                                bounds = Rect(0, 0, 500, 500)
                            }.bitmap
                            updateExternalMetadata()
                        }
                        return false
                    }
                })
                .submit(500, 500)
    }
    /**
     * A no-op while the media session service is not yet connected or after shutdown.
     */
    internal fun updateExternalMetadata() {
        mediaSession?.updateMetadata(nowPlaying, playbackState, remoteImage)
    }
    private var shouldUnbindService : Boolean = false
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        val transportType = connectionMonitor.currentTransportType
        // A new default bitrate plays at once, within what the connection allows. A change to the
        // mobile bitrate preference, made while on cellular, changes the available list.
        if (key == MusicPlayerPreferences.LiveBitrateKey) {
            setBitRate(calculatePlayableBitrate(musicPlayerPreferences.liveBitrate))
        }
        if (key == MusicPlayerPreferences.MobileBitrateKey && transportType == ConnectionMonitor.TransportType.Cellular) {
            calculateAvailableBitratesAndValidMode(transportType)
        }
    }

    /**
     * Holds the player only through a weak reference, so the listener registered with AudioManager
     * does not keep the player reachable.
     */
    private val audioFocusChangeListener = AudioFocusChangeListener(WeakReference(this))

    private val mediaConnection = object : ServiceConnection {
        // Leaves mediaSession as it is; only shutdown() sets it to null.
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            (service as? NYMediaSession.MyBinder)?.let { mediaSession = it.getService() }
        }
    }

    internal fun calculateAvailableBitratesAndValidMode(transportType: ConnectionMonitor.TransportType) {
        // The list must be updated first, because calculatePlayableBitrate reads availableBitRates
        // to find the cap.
        availableBitRatesLiveData.value = calculateAvailableBitrates(transportType)
        // setBitRate is called only when the playable mode differs, because it reloads the current
        // track. The mode asked for stays the one selected, so a connection's cap lowers it only
        // while that connection lasts.
        val selected = selectedBitrateMode ?: currentBitrateMode
        // selectedBitrateMode is restored after setBitRate, which would otherwise record the
        // capped mode as the user's choice.
        calculatePlayableBitrate(selected).also { if (it != currentBitrateMode) { setBitRate(it); selectedBitrateMode = selected } }
    }

    /**
     * infoUpdater is detached before the provider shuts down, and the service is unbound only if
     * createBackgroundMediaSession bound it, with the flag reset so a second shutdown does not
     * unbind again.
     */
    fun shutdown() {
        clear()
        provider.infoUpdater = null
        provider.shutdown()
        if (shouldUnbindService) {
            context.unbindService(mediaConnection)
            shouldUnbindService = false
        }
        mediaSessionIntent?.let { context.stopService(it) }
        mediaSession = null

        jwtToken = ""

        connectionMonitor.removeChangeListener(changeListener)
        musicPlayerPreferences.unregisterChangeListener(prefsListener)

        headsetMessagesReceiver?.unregister(this.context)
    }

    fun pause() {
        provider.pause()
    }

    /**
     * Audio focus is asked for again because it may have been lost while paused.
     */
    fun resume() {
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let {
            it.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        provider.resume()
    }

    /**
     * Loads track 0 of the playlist but leaves it paused.
     */
    fun setStandByTrack(playlist: Playlist): Promise<Unit, Exception> {
        return playPlaylist(playlist, 0, true)
    }

    /**
     * The promise is settled at once: rejected with NotFreeError when the user is not subscribed
     * and the start track is not free, resolved after the provider is told to play; if
     * track(startingTrack) gives null it is never settled and nothing is played.
     */
    fun playPlaylist(playlist: Playlist, startingTrack: Int = 0, shouldPauseOnBeginning: Boolean = false): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // Artwork is dropped before the subscription check, so it is gone even when the request is
        // rejected.
        cancelImageDownload()

        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let {
            it.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        playlist.track(startingTrack)?.let { if (!getKoin().get<Subscription>().isSubscribed() && !it.free) {
                deferred.reject(NotFreeError())
            } else {
                currentPlaylist = playlist
                provider.play(playlist, startingTrack, shouldPauseOnBeginning)

                deferred.resolve()
            }
        }
        return deferred.promise
    }

    /**
     * Connection changes are moved to the UI thread, since the recalculation writes LiveData.
     */
    private val changeListener = object : ConnectionMonitor.ChangeListener {
        override fun connectionChanged(type: ConnectionMonitor.TransportType) {
            context.runOnUiThread {
                calculateAvailableBitratesAndValidMode(type)
            }
        }
    }

    /**
     * Needs both a playlist and a report; a locked next track posts ShowFreeAlert instead of
     * loading, and when track(index + 1) gives null nothing happens.
     */
    fun nextTrack() {
        val playlist = currentPlaylist ?: return
        val info = currentInfo ?: return

        playlist.track(info.index+1)?.let { if (!getKoin().get<Subscription>().isSubscribed() && !it.free) {
                    EventBus.getDefault().post(MainFragment.ShowFreeAlert())
                } else if ((info.index+1) < playlist.count) {
                    provider.loadTrack(info.index+1)
                }
        }
    }

    /**
     * Mirrors nextTrack for index - 1, with the lower bound checked after the subscription test.
     */
    fun previousTrack() {
        val playlist = currentPlaylist ?: return
        val info = currentInfo ?: return

        playlist.track(info.index-1)?.let { if (!getKoin().get<Subscription>().isSubscribed() && !it.free) {
                    EventBus.getDefault().post(MainFragment.ShowFreeAlert())
                } else if (0 <= (info.index-1)) {
                    provider.loadTrack(info.index-1)
                }
        }
    }

    /**
     * Restarts at track 0, paused; the returned promise is ignored.
     */
    fun resetCurrentPlaylist() {
        val playlist = currentPlaylist ?: return
        playPlaylist(playlist, 0, true)
    }

    /**
     * Wifi keeps every mode, None keeps none, and Cellular keeps the enum entries up to and
     * including the mobile preference: with order A, B, C, D and preference C the result is A, B,
     * C; a preference not found gives index -1 and an empty list.
     */
    private fun calculateAvailableBitrates(transportType: ConnectionMonitor.TransportType) : List<BitrateMode> {
        var rates : List<BitrateMode> = BitrateMode.values().toList()
        when (transportType) {
            ConnectionMonitor.TransportType.Wifi -> {}
            ConnectionMonitor.TransportType.Cellular -> {
                val mobileBitrate = musicPlayerPreferences.mobileBitrate
                val index = rates.indexOf(mobileBitrate)
                rates = rates.filterIndexed { i, rate -> i <= index }
            }
            ConnectionMonitor.TransportType.None -> {
                rates = emptyList()
            }
        }
        return rates
    }

    /**
     * Falls back to the live bitrate preference when nothing is requested or no rate is available;
     * otherwise it takes the lower of the highest available bitrate and the requested one, so a
     * cap of 256 and a request of 320 gives BitrateMode.from(256).
     */
    private fun calculatePlayableBitrate(requestedMode: BitrateMode?): BitrateMode {
        var mode: BitrateMode = musicPlayerPreferences.liveBitrate

        if (null != requestedMode && availableBitRates.isNotEmpty()) {
            // availableBitRates is not guaranteed to be ordered, so we need to find the maximum values
            // First option is the max within the available bitrates
            // Second option is what the user loaded (take the min bet first option and this one)
            val first = availableBitRates.maxBy { it.bitrate } ?: availableBitRates[0]
            val second = requestedMode

            mode = BitrateMode.from(Math.min(first.bitrate, second.bitrate))
        }

        return mode
    }

    /**
     * Leaves the bitrate LiveData, selectedBitrateMode and glideTarget untouched, so the quality
     * choice outlives a shutdown.
     */
    private fun clear() {
        nowPlayingLiveData.value = null
        playbackQualityLiveData.value = null
        playbackStateLiveData.value = null
        currentInfo = null
        currentPlaylist = null
        remoteImage = null
    }

    /** The mode last set here by the quality knob or the default setting. */
    private var selectedBitrateMode: BitrateMode? = null

    /**
     * The selection is recorded even when the mode is unchanged; otherwise the live bitrate is
     * sent, the cellular bitrate only if the mobile preference allows it, the track is reloaded,
     * and only then is the new mode published.
     */
    fun setBitRate(bitRate: BitrateMode) {
        selectedBitrateMode = bitRate
        if (bitRate == currentBitrateMode) return

        provider.setLiveBitrate(bitRate)
        if (calculateAvailableBitrates(ConnectionMonitor.TransportType.Cellular).contains(bitRate)) {
            provider.setCellularBitrate(bitRate)
        }

        provider.reloadCurrentTrack()
        currentBitrateModeLiveData.value = bitRate
    }

    /**
     * A null state counts as not playing, as does any state other than CachePlay and LivePlay.
     */
    val isPlaying: Boolean
        get() = (playbackState?.playerState == PlayerState.CachePlay || playbackState?.playerState == PlayerState.LivePlay)

    fun seekTo(position: Float) {
        provider.seekTo(position)
    }

    var volume: Float
        get() = provider.volume
        set(vol) { provider.volume = vol }

    // Reading asks the provider; the stored value is only written
    var canLoadStandByTrack: Boolean = false
        get() = provider.noTracksLoaded()
}
