package com.evviren.nyarchives.playback

import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.data.Album
import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.Track
import com.evviren.nyarchives.playlist.AlbumPlaylist
import com.evviren.nyarchives.utils.ConnectionMonitor
import com.evviren.nyarchives.utils.NotFreeError
import com.pritatec.player.PritaTecService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/** An album through MusicPlayer, PritaTecProvider, PritaTecService and the native stand-in. */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest : KoinComponent {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var session: NYMediaSession
    private lateinit var player: MusicPlayer

    /**
     * Only id, contentful id, title, the p- prefixed id and the free flag are set; the p- id is
     * what the cache file name and the listen reports carry, e.g. p-t2.
     */
    private fun track(id: String, free: Boolean) =
        Track(id, "c-$id", "Song $id", null, null, null, null, null, null, "p-$id", null, free)

    /**
     * Two free tracks, then a non-free one at index 2.
     */
    private val album = AlbumPlaylist(
        AlbumEntry(Album("a1", "c-a1", "Harvest"), Asset("cover", "https://images.example/harvest.jpg")),
        listOf(track("t1", true), track("t2", true), track("t3", false)), emptyMap())

    /**
     * Throws if the player has no playback state yet.
     */
    private val state get() = player.playbackState!!

    @Before
    fun startPlayer() {
        // Hosts both services and registers their binders for bindService before startup runs.
        session = PlayerHost.start(RuntimeEnvironment.getApplication())
        get<ConnectionMonitor>().start(context)
        player = get()
        player.startup()
        PlayerHost.run(100)
    }

    @Test
    fun albumPlaysPausesSeeksAndSkips() {
        player.playPlaylist(album)
        PlayerHost.run(1500)
        assertEquals("Song t1", player.nowPlaying!!.track.trackTitle)
        assertEquals(PlayerState.LivePlay, state.playerState)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.mediaController.playbackState.state)
        // Read after the first run so the next run can show the position moving.
        val played = state.playedSeconds
        PlayerHost.run(1200)
        assertTrue(state.playedSeconds > played)

        player.pause()
        PlayerHost.run(300)
        assertEquals(PlayerState.Paused, state.playerState)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.mediaController.playbackState.state)
        player.resume()
        // Seeks straight after resume; 100f seconds reads back as 100 whole seconds.
        player.seekTo(100f)
        PlayerHost.run(300)
        assertEquals(PlayerState.LivePlay, state.playerState)
        assertEquals(100, state.playedSeconds)

        // A track in the cache plays as CachePlay, which the session shows as playing too.
        File(PritaTecService.dirpath, "p-t2.sls").createNewFile()
        player.nextTrack()
        PlayerHost.run(300)
        assertEquals("Song t2", player.nowPlaying!!.track.trackTitle)
        assertEquals(PlayerState.CachePlay, state.playerState)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.mediaController.playbackState.state)
        player.previousTrack()
        PlayerHost.run(300)
        // previousTrack goes back to the first track, index 0.
        assertEquals(0, player.nowPlaying!!.index)
    }

    @Test
    fun defaultBitrateSettingReachesTheService() {
        player.playPlaylist(album)
        // Set after the playlist has started, and the test expects the service to pick it up
        // within the run; MP3 reads back as a 320 bitrate.
        MusicPlayerPreferences(context).liveBitrate = BitrateMode.MP3
        PlayerHost.run(1200)
        assertEquals(320, player.playbackQuality!!.bitrate)
    }

    /** The device moves to a network of this transport. */
    private fun connect(transport: Int) {
        // Gives the active network one transport and sends the connectivity broadcast, then runs
        // so the monitor and player can react.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        PlayerHost.run(300)
    }

    @Test
    fun aQualityLoweredOnCellularComesBackOnWifi() {
        player.playPlaylist(album)
        connect(NetworkCapabilities.TRANSPORT_WIFI)
        // HIRES chosen on Wi-Fi is lowered to CD on cellular and must return when Wi-Fi does, so
        // the chosen mode is kept apart from the current one.
        player.setBitRate(BitrateMode.HIRES)
        connect(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals(BitrateMode.CD, player.currentBitrateMode)
        connect(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(BitrateMode.HIRES, player.currentBitrateMode)
    }

    @Test
    fun headphonesAlreadyOutWhenTheReceiverRegistersLeavePlaybackPlaying() {
        // A sticky broadcast is handed to any receiver that registers later, so the receiver below
        // sees the unplugged state at once and playback must stay LivePlay.
        context.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        player.playPlaylist(album)
        PlayerHost.run(1500)
        HeadsetMessagesReceiver.register(context, player)
        PlayerHost.run(300)
        assertEquals(PlayerState.LivePlay, state.playerState)
    }

    @Test
    fun aCoverThatFailsToLoadIsAskedForOnce() {
        player.playPlaylist(album)
        PlayerHost.run(3500)
        // Exactly one Glide failure log for the cover after 3.5 seconds of playback.
        assertEquals(1, ShadowLog.getLogsForTag("Glide").count { it.msg.startsWith("Load failed for https://images.example/harvest.jpg") })
    }

    @Test
    fun theSessionServiceBoundAgainKeepsItsSessionAndLeavesNoReceiverAtItsEnd() {
        player.playPlaylist(album)
        PlayerHost.run(1500)
        // A lambda, so the Pause receivers can be counted before the service is built and after it
        // is destroyed.
        val buttonReceivers = { shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(Intent("Pause")).size }
        val receivers = buttonReceivers()
        // Unbound while its notification keeps it started, then bound again.
        val service = Robolectric.buildService(NYMediaSession::class.java).create().startCommand(0, 1).bind().unbind().bind()
        // Holds the last state the new controller saw.
        var shown: Int? = null
        service.get().mediaController.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) { shown = state?.state }
        })
        // Pushes the current track and state into the rebound service's session.
        service.get().updateMetadata(player.nowPlaying, player.playbackState, null)
        PlayerHost.run(100)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, shown)
        service.destroy()
        // Destroying the service must leave as many Pause receivers as there were before it was
        // built.
        assertEquals(receivers, buttonReceivers())
    }

    @Test
    fun theAudioTrackIsReleasedWhenPlaybackStops() {
        player.playPlaylist(album)
        PlayerHost.run(1500)
        // get(null) reads a static field, taken by reflection before shutdown so its state can be
        // checked afterwards.
        val audioTrack = PritaTecService::class.java.getDeclaredField("audioTrack").apply { isAccessible = true }.get(null) as AudioTrack
        player.shutdown()
        PlayerHost.run(300)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, audioTrack.state)
    }

    @Test
    fun listenAndDeviceAreReported() {
        // The app's start: its refresh hands the subscription's token to the player.
        val host = AppHost()
        try {
            player.playPlaylist(album)
            PlayerHost.run(300)
            // Seeks one second before the end so the track finishes within the run, which must
            // yield one listen for p-t1 and one device.
            player.seekTo(state.durationSeconds - 1f)
            PlayerHost.run(2000)
            assertEquals("p-t1", StandInServer.listens.single()["trackId"])
            assertEquals(1, StandInServer.devices.size)
            // The next track, left after 30 updates for another playlist, is reported as itself.
            repeat(30) { player.seekTo(10f); PlayerHost.run(40) }
            // The new album's only track is t4, so the second listen must name p-t2 and not the
            // track that follows.
            player.playPlaylist(AlbumPlaylist(AlbumEntry(Album("a2", "c-a2", "Zuma"), Asset("cover", "https://images.example/zuma.jpg")),
                listOf(track("t4", true)), emptyMap()))
            PlayerHost.run(1000)
            assertEquals(listOf("p-t1", "p-t2"), StandInServer.listens.map { it["trackId"] })
        } finally {
            // Runs even when an assertion fails, so the host is always stopped.
            host.stop()
        }
    }

    @Test
    fun nonFreeTrackIsRefusedToAnUnpaidUser() {
        var error: Exception? = null
        // Index 2 is the non-free track; the failure arrives through fail as NotFreeError and
        // nothing is left playing.
        player.playPlaylist(album, 2).fail { error = it }
        PlayerHost.run(300)
        assertTrue(error is NotFreeError)
        assertEquals(null, player.nowPlaying)
    }
}
