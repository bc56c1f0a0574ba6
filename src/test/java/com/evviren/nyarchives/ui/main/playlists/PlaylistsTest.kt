/*
 * Exercises playlists opened from the drawer. One test creates a user playlist, fills it from an
 * album, removes a track, renames the playlist and deletes it; the other opens a curated playlist
 * and plays it. Most helpers click, then run the host for 300 ms, so each step's results show
 * before the next lookup. Dialogs and sheets are found by tag, first in the navigator's child
 * fragment manager and otherwise in the top fragment's. A track's actions are reached by opening
 * its row sheet through lyrics_button and then tapping the action inside that sheet.
 */
package com.evviren.nyarchives.ui.main.playlists

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.AppHost
import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.PlayerHost
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.DetailsTrackItemView
import com.evviren.nyarchives.ui.main.details.playlistDetails.PlaylistDetailsFragment

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Playlists from the drawer in the running app, kept on the servers' stand-in for the signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PlaylistsTest {
    /**
     * Recreated by the before hook for every test and stopped after it.
     */
    private lateinit var host: AppHost

    @Before
    fun openPlaylists() {
        // Every test starts on the playlists list.
        host = AppHost()
        host.openDrawerItem(R.id.nav_playlists)
    }

    @After
    fun stop() = host.stop()

    /**
     * Pre-order walk: the root first, then each child's subtree in index order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /**
     * Every click is followed by a fixed 300 ms run, so callers can read its results straight
     * away.
     */
    private fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        host.run(300)
    }

    /** The dialog or sheet shown under this tag over the screens or in the playlist's details. */
    private fun dialog(tag: String) = (host.navigator.childFragmentManager.findFragmentByTag(tag)
        ?: host.top().childFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    /**
     * Searches only the rows currently laid out in the list. It returns null both for a missing
     * name and for a row that is not laid out, which lets the tests wait for a deletion.
     */
    private fun playlistRow(name: String) = host.top().requireView().findViewById<RecyclerView>(R.id.rv_playlist_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_playlist_name).text == name }
    }

    /**
     * Only shown rows count, so rows of screens still in the back stack are ignored.
     */
    private fun trackRows() = views(host.top().requireView()).filterIsInstance<DetailsTrackItemView>().filter { it.isShown }

    private fun trackTitles() = trackRows().map { it.findViewById<TextView>(R.id.track_row_title).text.toString() }

    /** Opens a track row's sheet and taps one of its actions. */
    private fun trackAction(row: Int, tag: String, action: Int) {
        // The row's lyrics_button opens its sheet; tag names that sheet, which differs between the
        // album page ("sheet") and the playlist page ("trackOptions").
        click(trackRows()[row], R.id.lyrics_button)
        click(dialog(tag), action)
    }

    /**
     * The playlist options dialog is opened from the top screen, then the action is tapped inside
     * it.
     */
    private fun playlistOption(action: Int) {
        click(host.top().requireView(), R.id.btn_playlist_options)
        click(dialog("playlistOptions"), action)
    }

    @Test
    fun aPlaylistIsCreatedFilledInOrderTrimmedRenamedAndDeleted() {
        click(host.top().requireView(), R.id.btn_create_playlist)
        // The create dialog spans the full window width.
        assertEquals(host.activity.window.decorView.width, dialog("createPlaylist").rootView.width)
        // An empty name is refused.
        click(dialog("createPlaylist"), R.id.btn_create)
        // Clicking create with the name field still empty shows this toast.
        assertEquals("Playlist name can't be empty", ShadowToast.getTextOfLatestToast())
        dialog("createPlaylist").findViewById<EditText>(R.id.input_playlist_name).setText("Night Drive")
        click(dialog("createPlaylist"), R.id.btn_create)
        host.runUntil { playlistRow("Night Drive") != null }
        // The created-at text is today's date in UTC, formatted M/d/yyyy.
        assertEquals(LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("M/d/yyyy")),
            playlistRow("Night Drive")!!.findViewById<TextView>(R.id.tv_playlist_created_at).text.toString())
        // Opens the new playlist's details.
        playlistRow("Night Drive")!!.performClick()
        host.run(300)

        // Songs come from an album opened from the album cabinet, one at a time.
        playlistOption(R.id.add_to_playlist_btn)
        // The add action opens the album cabinet, whose first recycler is waited on until it has
        // rows.
        host.runUntil { views(host.top().requireView()).any { it is RecyclerView && it.childCount > 0 } }
        // The first album in the cabinet, checked by id below.
        views(host.top().requireView()).filterIsInstance<RecyclerView>().first().getChildAt(0).performClick()
        // At least two track rows are needed for the two adds.
        host.runUntil { trackRows().size >= 2 }
        assertEquals("album-rusted-wheels", host.top().requireArguments().getString(AlbumDetailsFragment.AlbumIdArgument))
        // The second row is added before the first; the playlist below lists them in that adding
        // order.
        trackAction(1, "sheet", R.id.add_to_playlist_button)
        trackAction(0, "sheet", R.id.add_to_playlist_button)
        // Two pops go back from the album page through the cabinet to the playlist details.
        host.navigator.pop()
        host.navigator.pop()
        host.run(300)
        assertTrue(host.top() is PlaylistDetailsFragment)
        // Each add was saved in the playlist.
        host.runUntil { trackTitles() == listOf("River Town", "Rusted Wheels") }

        // Removes the first track through the playlist's own row sheet.
        trackAction(0, "trackOptions", R.id.remove_from_playlist_button)
        host.runUntil { trackTitles() == listOf("Rusted Wheels") }

        playlistOption(R.id.edit_playlist_btn)
        dialog("editPlaylist").findViewById<EditText>(R.id.input_playlist_name).setText("Dawn Drive")
        // The edit dialog reuses btn_create to save.
        click(dialog("editPlaylist"), R.id.btn_create)
        host.runUntil { host.top().requireView().findViewById<TextView>(R.id.tv_playlist_name).text == "Dawn Drive" }

        playlistOption(R.id.delete_playlist_btn)
        ((host.navigator.childFragmentManager.findFragmentByTag("deletePlaylist") as DialogFragment).dialog as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.run(300)
        // Deleting leaves the details screen for the list.
        assertTrue(host.top() is PlaylistsFragment)
        // Neither the new name nor the old one is left in the list.
        host.runUntil { playlistRow("Dawn Drive") == null && playlistRow("Night Drive") == null }
    }

    @Test
    fun aCuratedPlaylistListsItsTracksAPaidOneBringsTheFreeAlertAndPlayAllStartsItsFirstFreeTrack() {
        // The curated playlist's row appears once the list has loaded.
        host.runUntil { playlistRow("Road Songs") != null }
        playlistRow("Road Songs")!!.performClick()
        host.run(300)
        assertEquals(listOf("Long Road Home", "Harvest Wind", "River Town"), trackTitles())
        // A curated playlist hides the options button, so it cannot be edited.
        assertEquals(View.GONE, host.top().requireView().findViewById<View>(R.id.btn_playlist_options).visibility)

        // Tapping the first track, which is not free, shows the free alert instead of playing.
        click(trackRows()[0], R.id.title_block_layout)
        val main = host.activity.supportFragmentManager.fragments.single { it is MainFragment }
        host.runUntil { main.childFragmentManager.findFragmentByTag("freeAlert") != null }

        click(host.top().requireView(), R.id.btn_play_all)
        // PlayerHost runs playback for 1500 ms before the player is read.
        PlayerHost.run(1500)
        // Play all skips the first track and starts the first free one, which is second in the
        // list.
        assertEquals("Harvest Wind", GlobalContext.get().get<MusicPlayer>().nowPlaying!!.track.trackTitle)
    }
}
