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

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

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
import com.evviren.nyarchives.ui.main.layouts.UnevenGridLayout
import com.evviren.nyarchives.utils.ColumnMetrics
import com.evviren.nyarchives.utils.calculateColumnWithdAndPadding

import java.lang.ref.WeakReference

import nl.komponents.kovenant.ui.successUi

import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The home page: the left-side icons in the left column and the post-its in the right one, in the
 * order HomePageModel gives them. A tap opens the item's link; the song among the icons waits in
 * the player as its stand-by track. The page reloads when a content refresh completes.
 */
class HomePageFragment : Fragment(), KoinComponent {
    private val viewModel: HomePageModel by viewModel()
    private val player: MusicPlayer = get()
    private lateinit var recycler: RecyclerView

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
        recycler = view.findViewById(R.id.home_recycler)
        // The columns are cut from the list's width, so the items are added after its layout.
        viewModel.items.observe(viewLifecycleOwner, Observer { recycler.post(AddItemsRunnable(this)) })
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(refreshReceiver, IntentFilter(RefreshManager.RefreshCompletedAction))
        viewModel.loadItems()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver)
        super.onDestroyView()
    }

    fun addItems() {
        val context = context ?: return
        val metrics = calculateColumnWithdAndPadding(recycler.width, 2, resources.getDimensionPixelSize(R.dimen.home_padding))
        recycler.layoutManager = UnevenGridLayout(metrics)
        recycler.adapter = HomePageAdapter(metrics)

        if (player.canLoadStandByTrack) {
            viewModel.items.value.orEmpty().filterIsInstance<LeftSideItem>()
                    .map { NavigationAction(it.icon.link, context) }
                    .firstOrNull { it.isSong() }?.contentId?.let { trackId ->
                        PlaylistFactory.songOfTheDay(context, trackId).successUi(StandByTrackSetter(player))
                    }
        }
    }

    private fun open(link: String) {
        Analytics.reportHomgePageLinkClicked(link)
        NavigationLauncher(NavigationAction(link, requireContext())).executeNavigation(WeakReference(activity))
    }

    /**
     * The view type is the item's column: 0 for an icon, 1 for a post-it.
     */
    private inner class HomePageAdapter(private val metrics: ColumnMetrics) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = viewModel.items.value?.size ?: 0

        override fun getItemViewType(position: Int) = if (viewModel.itemForIndex(position) is PostIt) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = if (viewType == 1) layoutInflater.inflate(R.layout.post_it_view, parent, false) else ImageView(parent.context)
            // UnevenGridLayout reads the column from the tag.
            view.tag = viewType
            view.layoutParams = RecyclerView.LayoutParams(metrics.columnWidth,
                    if (viewType == 1) ViewGroup.LayoutParams.WRAP_CONTENT else metrics.columnWidth)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val link = when (val item = viewModel.itemForIndex(position)) {
                is PostIt -> {
                    holder.itemView.setBackgroundResource(if (item.isPostIt()) R.color.post_it else R.color.post_it_paper)
                    (holder.itemView as PostItView).configure(item)
                    item.url
                }
                is LeftSideItem -> {
                    Glide.with(this@HomePageFragment).load(item.asset.url).into(holder.itemView as ImageView)
                    item.icon.link
                }
                else -> null
            }
            holder.itemView.setOnClickListener { link?.let { open(it) } }
        }
    }
}
