/*
 * Sets up the album grid once the fragment's view exists. It picks a column count from orientation
 * and screen width, then derives column metrics from the root view's width. If the recycler's
 * adapter is an AlbumListAdapter, it installs a grid layout manager, a spacing decoration, the
 * metrics and a click handler. The scroll offset is restored last, after the new layout is in
 * place. The `fragment.view!!` call means this must run only after the fragment's view has been
 * created.
 */
package com.evviren.nyarchives.ui.main.albumList

import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.ui.main.components.GridSpacingItemDecoration
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.utils.Screen
import com.evviren.nyarchives.utils.calculateColumnWithdAndPadding
import androidx.recyclerview.widget.GridLayoutManager
import java.lang.ref.WeakReference

internal class AlbumLayoutRunnable(private val fragment: AlbumFragment, private val rootView: View?) : Runnable {

    override fun run() {
        fragment.view!!.findViewById<RecyclerView>(R.id.album_recycler)?.let { recycler ->
            recycler.isNestedScrollingEnabled = false
            // Screens whose Screen width is 600 or more get one extra column, so a portrait count
            // of 2 becomes 3.
            val columnCount = if (recycler.resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                if (Screen(fragment.activity!!).width >= 600) {
                    // Tablet view
                    fragment.portraitColumnCount + 1
                } else {
                    fragment.portraitColumnCount
                }
            } else {
                if (Screen(fragment.activity!!).width >= 600) {
                    // Tablet view
                    fragment.landscapeColumnCount + 1
                } else {
                    fragment.landscapeColumnCount
                }

            }
            // A null root view passes a width of 0 to the calculation.
            val columnMetrics = calculateColumnWithdAndPadding(rootView?.width ?: 0, columnCount, fragment.padding)

            val adapter = recycler.adapter
            if (adapter is AlbumListAdapter) {
                recycler.layoutManager = GridLayoutManager(recycler.context, columnCount, GridLayoutManager.VERTICAL, false)
                recycler.addItemDecoration(GridSpacingItemDecoration(columnCount, columnMetrics))
                adapter.columnMetrics = columnMetrics
                // A full refresh is needed because the adapter's item count and view sizes both
                // depend on the metrics just assigned.
                adapter.notifyDataSetChanged()
                // Clicking an album opens its details and reports the click, both keyed by the
                // album's contentfulId.
                adapter.onItemClick = WeakReference({ it: AlbumEntry ->
                    AlbumDetailsFragment.showForId(it.album.contentfulId)
                    Analytics.reportAlbumClick(it.album.contentfulId)
                })
                // This replays the offset saved in the view model, once the new layout manager is
                // attached.
                recycler.scrollBy(0, fragment.viewModel.position)
            }
        }
    }

}
