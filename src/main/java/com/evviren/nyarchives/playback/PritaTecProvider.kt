/*
 * Drives a bound playback service through its AIDL interface and turns the service's callback
 * updates into CurrentInfo for one listener. startup starts and binds the service. Once connected,
 * the service is configured from the token and preferences and the callback is registered; after
 * that, play queues a playlist's ids and loadTrack, pause, resume and seekTo forward commands.
 * Each update refreshes currentInfo and counters that loadTrack also reads, which decide when a
 * heard track is reported to PritatecAPI: once on reaching 97 percent of its duration, or when the
 * listener moves away after enough updates. shutdown undoes startup and empties the queue.
 */
package com.evviren.nyarchives.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.pritatec.player.IPritaTecCallback
import com.pritatec.player.IPritaTecService
import com.pritatec.player.PlayerUpdate
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.playback.MusicPlayerProvider.CurrentInfo
import com.evviren.nyarchives.pritatecAPI.PritatecAPI
import com.evviren.nyarchives.playlist.Playlist
import org.jetbrains.anko.AnkoLogger

class PritaTecProvider(
    var context: Context,
    val playerPrefs: MusicPlayerPreferences
) : MusicPlayerProvider, AnkoLogger {

    override var infoUpdater: ((CurrentInfo?) -> Unit)? = null
        set(value) {
            field = value
            // Pushes a default update through the callback so a newly attached listener receives a
            // state at once instead of waiting for the service; setting null sends nothing.
            if (value != null) {
                callback.onUpdate(PlayerUpdate())
            }
        }
    private var pritaTecService: IPritaTecService? = null
    override var jwtToken = ""
        set(value) {
            val oldToken = field
            field = value
            // The service may not be bound yet; onServiceConnected passes the stored token again,
            // so a token set earlier still reaches it.
            pritaTecService?.setToken(value)
            // Only report the device when the token actually changed to a non-empty one
            if (oldToken != field && field.isNotEmpty()) {
                reportJWT()
            }
        }

    override var volume: Float = 0f
        set(value) {
            field = value
            pritaTecService?.setVolume(value)
        }
    private var playerIntent: Intent? = null
    private var serviceConnection: ServiceConnection? = null

    /**
     * Runs on the binder thread each time the service reports; currentInfo keeps the latest update
     * for reloadCurrentTrack.
     */
    private val callback = object : IPritaTecCallback.Stub() {
        override fun onUpdate(currentPlayerUpdate: PlayerUpdate?) {
            currentInfo = currentPlayerUpdate ?: PlayerUpdate()

            val message = buildString {
                append("[PlayerUpdate] finished: ")
                append(currentInfo.isFinished)
                append("\nplaystate: ")
                append(currentInfo.playerState)
                append("\nlimited: ")
                append(currentInfo.isLimited)
                append("\ntrackIndex: ")
                append(currentInfo.trackIndex)
            }
            // Builds the message first but logs it only when the tag is enabled at INFO level.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, message)
            }

            infoUpdater?.let {
                // A finished queue in state 0 counts as the end of playback: the listener gets
                // null, the index and report flag are reset so the next queue starts fresh, and
                // the service is paused and stopped.
                if (currentInfo.isFinished && currentInfo.playerState == 0) {
                    it.invoke(null)
                    lastTrackIndex = -1
                    needToReportTrack = true

                    pause()
                    pritaTecService?.stop()
                } else currentPlayerUpdate?.let { update ->
                    if (lastTrackIndex != update.trackIndex) {
                        lastTrackIndex = update.trackIndex
                        needToReportTrack = true
                        previousTimePlayed = 0
                        previousTrackReported = false
                    }

                    previousPlayerUpdate = update
                    // Counts updates since the track began; loadTrack compares this count with
                    // previousTrackMinSeconds.
                    previousTimePlayed++
                    it.invoke(
                        CurrentInfo(
                            update.trackIndex,
                            calculatePlaybackStatusFromUpdate(update),
                            calculatePlayerStateFromUpdate(update),
                            update.quality,
                            update.bitrate,
                            update.sampleRate,
                            update.iNumBits,
                            update.elapsedSeconds,
                            update.duration,
                            update.position
                        )
                    )

                    // Reports at most once per track: needToReportTrack is cleared here and only
                    // set again on a new track index or a new queue. previousTrackReported stops
                    // loadTrack from reporting the same track a second time.
                    if ((update.elapsedSeconds / update.duration * 100) >= 97 && needToReportTrack) {
                        needToReportTrack = false
                        previousTrackReported = true
                        reportTrack(update)
                    }
                }
            }
        }
    }

    /**
     * True once the current track was reported by the 97 percent rule.
     */
    private var previousTrackReported = false
    /**
     * Last update received while playing, kept so loadTrack can report the track being left.
     */
    private var previousPlayerUpdate: PlayerUpdate? = null
    private var currentInfo: PlayerUpdate = PlayerUpdate()
    private var needToReportTrack = true
    private var trackIds: List<String> = listOf()
    private var shouldPauseStandByTrack = false
    private val previousTrackMinSeconds = 30
    private var previousTimePlayed: Int = 0
    /**
     * -1 matches no index, so the first update after a reset is always treated as a new track.
     */
    private var lastTrackIndex = -1

    override fun startup() {
        val intent = Intent().apply {
            setClassName(context.applicationContext.packageName, PritaTecDefaults.StreamServiceName)
        }
        this.playerIntent = intent
        // The service is started explicitly because bindService is called with flags 0, which does
        // not create the service when binding.
        context.startService(intent)
        val connection = createConnection()
        context.bindService(intent, connection, 0)
        serviceConnection = connection
    }

    override fun shutdown() {
        pritaTecService?.stop()
        serviceConnection?.let { context.unbindService(it) }
        pritaTecService?.registerCallback(null)
        playerIntent?.let { context.stopService(it) }
        serviceConnection = null
        pritaTecService = null
        // Setting null here triggers no final update through the setter.
        infoUpdater = null
        // Leaves noTracksLoaded true until play is called again.
        trackIds = listOf()
    }

    private fun createConnection(): ServiceConnection {
        return object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
                // Every setting is pushed on each connect, including after the system rebinds, and
                // the callback is registered last so updates arrive only after configuration.
                pritaTecService = IPritaTecService.Stub.asInterface(binder)?.apply {
                    promoteToForeground()
                    setConnectUrl("connect.streaming.example")
                    setToken(jwtToken)
                    setMobileBitrate(playerPrefs.mobileBitrate.bitrate.toString())
                    setCachedBitrate(PritaTecDefaults.CachedBitRate)
                    setLiveBitrate(playerPrefs.liveBitrate.bitrate.toString())
                    setAdaptiveMode(PritaTecDefaults.AdaptiveMode)
                    setLimitMobileData(PritaTecDefaults.LimitMobileData)
                    setOfflinePlayback(PritaTecDefaults.OfflinePlayback)
                    registerCallback(callback)
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                // Later commands become no-ops until the service reconnects.
                pritaTecService = null
            }
        }
    }

    override fun pause() {
        pritaTecService?.play(false)
    }

    override fun resume() {
        pritaTecService?.play(true)
    }

    override fun loadTrack(track: Int) {
        if (trackIds.isNotEmpty()) {
            // Reports the track being left if it got at least previousTrackMinSeconds counted
            // updates and the 97 percent rule had not reported it already; otherwise only clears
            // the flag for the next track. With an empty queue nothing is reported.
            if (previousPlayerUpdate != null) {
                if (previousTimePlayed >= previousTrackMinSeconds && !previousTrackReported) {
                    reportTrack(previousPlayerUpdate!!)
                } else {
                    previousTrackReported = false
                }
            }
            previousTimePlayed = 0
        }
        // Always starts the requested track at position 0.
        pritaTecService?.load(track, 0f)
    }

    override fun play(playlist: Playlist, startingTrack: Int, shouldPauseOnBeginning: Boolean) {
        // Tracks without an pritatecId are dropped, so trackIndex refers to this list, not to
        // playlist.trackData.
        val ids = playlist.trackData.mapNotNull {
            it.pritatecId
        }
        shouldPauseStandByTrack = shouldPauseOnBeginning
        pritaTecService?.apply {
            // Clears the cache before queueing the new ids.
            clearCache()
            queue(ids.toTypedArray())
        }
        // Resetting these makes the first update of the new queue count as a new, unreported
        // track.
        lastTrackIndex = -1
        needToReportTrack = true
        // The track left is reported against the ids it was played from.
        loadTrack(startingTrack)
        trackIds = ids

        if (!shouldPauseOnBeginning) {
            resume()
        } else {
            pause()
        }
    }

    override fun setCellularBitrate(bitrateMode: BitrateMode) {
        pritaTecService?.setMobileBitrate(bitrateMode.bitrate.toString())
    }

    override fun setLiveBitrate(bitrateMode: BitrateMode) {
        pritaTecService?.setLiveBitrate(bitrateMode.bitrate.toString())
    }

    override fun reloadCurrentTrack() {
        // Restarts at the index and position of the most recent update.
        pritaTecService?.load(currentInfo.trackIndex, currentInfo.position)
    }

    override fun seekTo(position: Float) {
        pritaTecService?.seek(position)
    }

    override fun noTracksLoaded(): Boolean = trackIds.isEmpty()

    private fun calculatePlayerStateFromUpdate(currentInfo: PlayerUpdate): PlayerState {
        return when (currentInfo.playerState) {
            0 -> PlayerState.Ready
            1 -> PlayerState.Buffering
            2 -> PlayerState.LivePlay
            3 -> PlayerState.CachePlay
            4 -> PlayerState.Paused
            else -> PlayerState.Ready
        }
    }

    private fun calculatePlaybackStatusFromUpdate(currentInfo: PlayerUpdate): PlaybackStatus {
        return if (currentInfo.isAudioPaused) PlaybackStatus.Paused else PlaybackStatus.Playing
    }

    private fun reportTrack(playerUpdate: PlayerUpdate) {
        // Looks up the id by the update's index in trackIds, the filtered list built by play. A
        // failed report is only sent to Analytics and is not retried.
        PritatecAPI(context)
            .reportTrack(jwtToken, trackIds[playerUpdate.trackIndex], playerUpdate.elapsedSeconds)
            .fail {
                Analytics.reportError("report track: ${trackIds[playerUpdate.trackIndex]}", it.message ?: it.toString())
            }
    }

    private fun reportJWT() {
        // Tells the API which device uses the new token; a failure only goes to Analytics.
        PritatecAPI(context)
            .reportDevice(jwtToken)
            .fail {
                Analytics.reportError("reportJWT", it.message ?: it.toString())
            }
    }
}
