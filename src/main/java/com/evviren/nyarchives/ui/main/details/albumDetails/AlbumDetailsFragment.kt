/*
 * Shows the detail screen for a single album, identified by the "AlbumId" argument. onCreate turns
 * that id into an analytics screen name, and onActivityCreated configures the album model. On the
 * first album-details emission after each view creation, the fragment calls populateLayout. The
 * build overrides inflate the info, button and tab views from the same model. The tab view
 * registers a now-playing observer on the music player, which onDestroyView removes again.
 * Whole-album and single-track "add to playlist" actions both end in onAddToPlaylist, and the
 * companion's showForId pushes a new instance onto the current section navigator.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.Album
import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.extensions.setTypwritterStyleTitle
import com.evviren.nyarchives.navigation.NavigationAction
import com.evviren.nyarchives.navigation.NavigationLauncher
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.main.AlternativeBackgroundFragment
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.contrarian.ContrarianNavigationFragment
import com.evviren.nyarchives.ui.main.details.ItemDetailsFragment
import com.evviren.nyarchives.ui.main.lyrics.LyricsFragment
import com.evviren.nyarchives.ui.main.playlists.PlaylistSelectorFragment
import com.evviren.nyarchives.ui.main.playlists.PlaylistViewModel
import com.evviren.nyarchives.utils.NotFreeError

import java.lang.ref.WeakReference

import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The music player and subscription are resolved from Koin when the instance is constructed, not
 * when the view is built.
 */
class AlbumDetailsFragment : ItemDetailsFragment(), AlternativeBackgroundFragment, NYStyledToolbar, KoinComponent {

    /**
     * Set in buildTabs and kept so that onDestroyView can unregister exactly the same instance
     * from the music player.
     */
    var nowPlayingObserver: Observer<NowPlaying?>? = null
    /**
     * Makes sure populateLayout runs only on the first album-details emission for each view;
     * onCreateView sets it back to true.
     */
    private var firstTime: Boolean = true
    var musicPlayer: MusicPlayer = get<MusicPlayer>()
    val subscription: Subscription = get<Subscription>()
    /**
     * Holds "Details: <album name>" once onCreate has run, and serves as the screen tag for every
     * analytics report in this fragment.
     */
    private var analyticsName: String = ""
    override val toolbarStyle: ToolbarStyle
        get() {
            return ToolbarStyle.clearToolbarWithTitle(null)
        }

    /**
     * Koin scopes this view model to this fragment; onActivityCreated also assigns it to
     * itemDetails.
     */
    private val albumDetailsModel: AlbumDetailsModel by viewModel()

    // scoped to the parent fragment
    private val playlistViewModel: PlaylistViewModel by lazy {
        // requireParentFragment throws if there is no parent, and since this is lazy, that happens
        // only on first use in onAddToPlaylist.
        requireParentFragment().getViewModel<PlaylistViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance survives configuration changes, so onCreate and its view report run once
        // per instance, while the view and firstTime are rebuilt.
        retainInstance = true

        val albumName: String
        val args = arguments
        if (args != null) {
            val id = args.getString(AlbumIdArgument)
            // The id is used as-is when Album.nameForObjectWithID gives null; with no id or no
            // arguments the name is "Unknown", which gives "Details: Unknown".
            albumName = if (id != null) Album.nameForObjectWithID(id) ?: id else "Unknown"
        } else {
            albumName = "Unknown"
        }

        analyticsName = "Details: $albumName"
        Analytics.reportView(analyticsName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A retained instance can create its view more than once, and this reset lets each new
        // layout be populated again.
        firstTime = true

        // Runs before inflation, and only if a current section navigator is still referenced.
        SectionNavigationFragment.currentNavigator?.get()?.changeSearchTheme(true)
        return inflater.inflate(R.layout.fragment_album_details, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        (parentFragment as? ContrarianNavigationFragment)?.hideTitle(false)
        SectionNavigationFragment.currentNavigator?.get()?.toolbar?.setTypwritterStyleTitle("")
        // Unregisters the observer added in buildTabs; nulling the field keeps a later pass from
        // removing it twice.
        nowPlayingObserver?.let { musicPlayer.removeNowPlayingObserver(it) }
        nowPlayingObserver = null
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)

        (parentFragment as? ContrarianNavigationFragment)?.hideTitle(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The emitted details are ignored; only the first emission matters, and it is observed
        // with the fragment itself as lifecycle owner.
        albumDetailsModel.albumDetails.observe(this, Observer { albumDetails ->
            if (firstTime) {
                populateLayout()
                firstTime = false
            }
        })

        // Gives the model to the base class before configure starts loading.
        itemDetails = albumDetailsModel

        try {
            val args = arguments
            if (args != null) {
                // With arguments but no album id, the model is never configured and no error alert
                // is shown; only missing arguments, a thrown exception or a failed load show the
                // alert.
                args.getString(AlbumIdArgument)?.let { albumId ->
                    albumDetailsModel.configure(albumId).failUi {
                        // Runs on the UI thread when configure fails; with no context the alert is
                        // skipped but the error is still reported.
                        Analytics.reportError(analyticsName, it.message ?: it.toString())
                        context?.alert("Unable to show details for album") {
                            title = "error"

                            positiveButton("OK") { }
                        }?.show()
                    }
                }
            } else {
                // Reached when the fragment has no arguments at all.
                Analytics.reportError(analyticsName, "unable to show details for album")
                context?.alert("Unable to show details for album") {
                    title = "error"

                    positiveButton("OK") { }
                }?.show()
            }
        } catch (e: Exception) {
            // Catches exceptions thrown synchronously while reading arguments or starting
            // configure.
            Analytics.reportError(analyticsName, e.message ?: e.toString())
            context?.alert("Unable to show details for album") {
                title = "error"

                positiveButton("OK") { }
            }?.show()
        }
    }

    override fun buildButtons(): View {
        // The layout is inflated against the detail layout for its parameters but not attached,
        // and the caller adds it.
        val buttonsView = layoutInflater.inflate(R.layout.details_info_button_view, requireView().findViewById<LinearLayout>(R.id.detail_linear_layout), false)
        (buttonsView as ButtonInfoView).apply {
            // When the album is not playable, onPlay stays unset and the play button is hidden
            // instead.
            if (albumDetailsModel.isAlbumPlayable) {
                onPlay = {
                    albumDetailsModel.playlist().then { playlist ->
                        musicPlayer.playPlaylist(playlist).failUi { handleError(it) }

                        // Reported as soon as playback is requested, before the playPlaylist
                        // promise settles.
                        Analytics.reportItemClicked(analyticsName, "play")
                    }.failUi {
                        // Covers failures while building the playlist, and playback failures go to
                        // handleError too.
                        Analytics.reportError(analyticsName, it.message ?: it.toString())
                        handleError(it)
                    }
                }
            } else {
                val playButton = findViewById<View>(R.id.details_play_button)
                playButton.visibility = View.GONE
            }

            // The buy button exists only if a buy link is present at build time; a click opens it
            // through NavigationLauncher and reports "buy".
            if (albumDetailsModel.buyLink != null) {
                onBuy = {
                    NavigationLauncher(NavigationAction(albumDetailsModel.buyLink!!, this@AlbumDetailsFragment.context!!))
                        .executeNavigation(WeakReference(activity!!))

                    Analytics.reportItemClicked(analyticsName, "buy")
                }
            } else {
                findViewById<View>(R.id.details_buy_button).visibility = View.GONE
            }

            // The options sheet adds every album track at once, and tracks without an id are
            // dropped.
            onViewMore = {
                val albumOptions = AlbumOptionsFragment().apply {
                    actionHandler = { id ->
                        when (id) {
                            R.id.add_to_playlist_button -> {
                                // For example, tracks with ids "a", null and "c" give the list
                                // ["a", "c"].
                                onAddToPlaylist(albumDetailsModel.tracksAndLyrics.mapNotNull { it.track.trackId })
                            }
                        }
                    }
                }

                fragmentManager?.let { albumOptions.show(it, "albumOptionsSheet") }
            }
        }

        return buttonsView
    }

    /**
     * Only NotFreeError causes any action, namely posting ShowFreeAlert on the default EventBus;
     * every other exception is silently ignored.
     */
    fun handleError(exception: Exception) {
        when (exception) {
            is NotFreeError -> {
                EventBus.getDefault().post(MainFragment.ShowFreeAlert())
            }
        }
    }

    /**
     * Adds straight to the playlist currently selected in the parent-scoped view model and shows a
     * toast; with no selection it pushes a selector carrying the ids.
     */
    private fun onAddToPlaylist(trackIds: List<String>) {
        val playlist: Playlist? = playlistViewModel.currentItem.value

        if (playlist != null) {
            playlistViewModel.addToPlaylist(playlist.id, trackIds)

            // show confirmation that the item was added.
            Toast.makeText(context, context?.getString(R.string.added_to_playlist, playlist.title), Toast.LENGTH_SHORT).show()
        } else {
            // present detail page that allows selecting an existing playlist or creating a new one.

            (SectionNavigationFragment.currentNavigator?.get())?.also { sectionFragment ->
                val selectPlaylistFragment = PlaylistSelectorFragment().apply {
                    arguments = Bundle().apply {
                        // The extra keys are read from string resources, so the selector has to
                        // read them with the same resource strings.
                        putBoolean(this@AlbumDetailsFragment.context?.getString(R.string.EXTRA_CREATE_AND_RETURN), true)
                        putStringArrayList(this@AlbumDetailsFragment.context?.getString(R.string.EXTRA_PLAYLIST_TRACK_IDS), trackIds.toCollection(ArrayList()))
                    }
                }
                // When there is no current navigator, nothing is pushed and the action does
                // nothing.
                sectionFragment.push(selectPlaylistFragment)
            }
        }

    }

    override fun buildInfo(): View? {
        // If the inflated root is not a LinearLayout, buildInfo returns null; otherwise the return
        // inside let exits with the filled view.
        val albumInfoView = layoutInflater.inflate(R.layout.album_info_view, requireView().findViewById<LinearLayout>(R.id.detail_linear_layout), false)
        return (albumInfoView as? LinearLayout)?.let { view ->
            view.findViewById<TextView>(R.id.album_label).apply { text = albumDetailsModel.albumTitle }
            view.findViewById<TextView>(R.id.artist_label).apply { text = albumDetailsModel.artist }
            view.findViewById<TextView>(R.id.release_date_label).apply { text = albumDetailsModel.releaseDate }
            view.findViewById<TextView>(R.id.catalog_label).apply { text = albumDetailsModel.catalog }
            view.findViewById<TextView>(R.id.series_label).apply { text = albumDetailsModel.series }

            return view
        }
    }

    override fun buildTabs(): View {
        val tabContainerView = layoutInflater.inflate(R.layout.album_details_tabs, requireView().findViewById<LinearLayout>(R.id.detail_linear_layout), false)
        (tabContainerView as AlbumDetailsTabs).also { tabContainer ->
            nowPlayingObserver = Observer {
                detailsTabs?.updateNowPlaying(it)
            }
            // Uses the fragment as lifecycle owner, and onDestroyView removes the observer
            // explicitly as well.
            nowPlayingObserver?.let { musicPlayer.observeNowPlaying(this, it) }

            tabContainer.playerButtonStateController =
                PlayerButtonStateController(musicPlayer, this, albumDetailsModel.albumTitle ?: "unknown", true)
            tabContainer.model = albumDetailsModel
            tabContainer.fragmentAnaltyicsString = analyticsName
            // The tab view passes a track number that is used directly as an index into
            // tracksAndLyrics.
            tabContainer.actionButtonHandler = { trackNumber ->
                showActionSheet(trackNumber)
            }

            // Stored so that the now-playing observer can reach these tabs.
            detailsTabs = tabContainer
        }

        return tabContainerView
    }

    /**
     * trackNumber indexes tracksAndLyrics directly, so 0 means the first entry, and an index out
     * of range throws.
     */
    private fun showActionSheet(trackNumber: Int) {
        val actionSheet = AlbumDetailsActionFragment()
        actionSheet.actionHandler = { id ->
            when (id) {
                R.id.add_to_playlist_button -> {
                    onAddToPlaylist(listOfNotNull(albumDetailsModel.tracksAndLyrics[trackNumber].track.trackId))
                }
                R.id.view_lyrics_button -> {
                    albumDetailsModel.tracksAndLyrics[trackNumber].run {
                        if (lyrics != null) {
                            // Lyrics open by the track's contentfulId, not its trackId, and only
                            // when lyrics are present.
                            LyricsFragment.showForTrackId(track.contentfulId)
                        } else {
                            Toast.makeText(context, "Lyrics unavailable", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        // fragmentManager!! throws if the fragment is no longer attached when the sheet is shown.
        actionSheet.show(fragmentManager!!, "sheet")
    }

    /**
     * Null until buildTabs runs, which is why the now-playing observer uses a safe call.
     */
    private var detailsTabs: AlbumDetailsTabs? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only inside a ContrarianNavigationFragment does the toolbar get the paper background and
        // the scroll view lose its padding.
        if (parentFragment is ContrarianNavigationFragment) {
            SectionNavigationFragment.currentNavigator?.get()?.toolbar?.also { toolbar ->
                toolbar.background = resources.getDrawable(R.drawable.paper_left_repeat)
            }

            (view.findViewById<View>(R.id.sv_album) as? ScrollView)?.also { scrollView ->
                scrollView.setPadding(0, 0, 0, 0)
            }
        }
    }

    override fun alternateBackgroundId(): Int {
        return R.id.detail_linear_layout
    }

    companion object Factory {
        /**
         * Pushes a new details screen only when an AlbumEntry exists, Album.albumWithId returns an
         * album, and that album has details; otherwise it does nothing.
         */
        fun showForId(id: String) {

            if (checkIfAlbumExists(id)) {

                Album.albumWithId(id)?.let { album ->
                    if (album.hasDetails) {
                        val albumDetailsFragment = AlbumDetailsFragment().apply {
                            arguments = Bundle().also { bundle ->
                                bundle.putString(AlbumDetailsFragment.AlbumIdArgument, id)
                            }
                        }

                        (SectionNavigationFragment.currentNavigator?.get())?.also {
                            it.push(albumDetailsFragment)
                        }
                    }
                }
            }
        }

        private fun checkIfAlbumExists(id: String): Boolean {
            // An album counts as existing when AlbumEntry.item returns non-null for the id.
            return AlbumEntry.item(id) != null
        }

        /**
         * showForId writes the album id under this key, and onCreate and onActivityCreated read it
         * back.
         */
        const val AlbumIdArgument = "AlbumId"
    }
}
