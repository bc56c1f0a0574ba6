/*
 * Rebuilds the home page views from HomePageModel's items every time that LiveData changes. The
 * rebuild runs as a runnable posted on the container rather than inside the observer. A local
 * broadcast receiver, registered only while the view exists, reloads the items when a refresh
 * completes. After each rebuild, a song link among the left-side icons may be turned into a
 * playlist and handed to StandByTrackSetter.
 */
package com.evviren.nyarchives.ui.main.frontPage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.frontPage.LeftSideItem
import com.evviren.nyarchives.data.frontPage.PostIt
import com.evviren.nyarchives.navigation.NavigationAction
import com.evviren.nyarchives.navigation.NavigationLauncher
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playlist.PlaylistFactory
import com.evviren.nyarchives.refreshManager.RefreshManager

import java.lang.ref.WeakReference

import nl.komponents.kovenant.ui.successUi

import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The home page: the post-its and the left-side icons, one under the other in the order
 * HomePageModel gives them, the icons at the left side. A tap opens the item's link; the song among
 * the icons waits in the player as its stand-by track. The page reloads when a content refresh
 * completes.
 */
class HomePageFragment : Fragment(), KoinComponent {
    /**
     * Scoped by Koin to this fragment, so it outlives view recreation.
     */
    private val viewModel: HomePageModel by viewModel()
    private val player: MusicPlayer = get()
    /**
     * Assigned in onViewCreated. addItems must not run before that.
     */
    private lateinit var container: LinearLayout

    /**
     * The intent's contents are not read; any refresh-completed broadcast just reloads the items.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.loadItems()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.reportView("Home")
        container = view.findViewById(R.id.home_items)
        // The change is not applied here. The observer posts AddItemsRunnable to the container's
        // queue, so the views are built on a later pass of the UI thread.
        viewModel.items.observe(viewLifecycleOwner, Observer { container.post(AddItemsRunnable(this)) })
        // Registered here and unregistered in onDestroyView, so each view registers exactly once.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(refreshReceiver, IntentFilter(RefreshManager.RefreshCompletedAction))
        viewModel.loadItems()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver)
        super.onDestroyView()
    }

    fun addItems() {
        // A posted runnable can run after the fragment has detached. It then returns with no
        // context.
        val context = context ?: return
        // Null items count as an empty list, which leaves the container empty.
        val items = viewModel.items.value.orEmpty()
        // Clearing first makes each update replace the views instead of appending to them.
        container.removeAllViews()
        items.forEach { item ->
            val (view, link) = when (item) {
                is PostIt -> (layoutInflater.inflate(R.layout.post_it_view, container, false) as PostItView).apply {
                    setBackgroundResource(if (item.isPostIt()) R.color.post_it else R.color.post_it_paper)
                    configure(item)
                } to item.url
                is LeftSideItem -> ImageView(context).apply {
                    val size = resources.getDimensionPixelSize(R.dimen.home_icon_size)
                    layoutParams = LinearLayout.LayoutParams(size, size).apply { bottomMargin = resources.getDimensionPixelSize(R.dimen.home_padding) }
                    Glide.with(this@HomePageFragment).load(item.asset.url).into(this)
                } to item.icon.link
                else -> return@forEach
            }
            // A tap on an item with a null link does nothing.
            view.setOnClickListener { link?.let { open(it) } }
            container.addView(view)
        }

        // Only the first left-side item whose link parses as a song is used. With no contentId,
        // nothing is loaded. successUi delivers the playlist on the UI thread.
        if (player.canLoadStandByTrack) {
            items.filterIsInstance<LeftSideItem>()
                    .map { NavigationAction(it.icon.link, context) }
                    .firstOrNull { it.isSong() }?.contentId?.let { trackId ->
                        PlaylistFactory.songOfTheDay(context, trackId).successUi(StandByTrackSetter(player))
                    }
        }
    }

    private fun open(link: String) {
        Analytics.reportHomgePageLinkClicked(link)
        // A weak reference, so the navigation does not keep the activity alive.
        NavigationLauncher(NavigationAction(link, requireContext())).executeNavigation(WeakReference(activity))
    }
}
