/*
 * Shows the album grid and keeps its scroll offset across view rebuilds. onCreate starts the fetch
 * unless the view model already holds albums, and onViewCreated ties the recycler to the view
 * model's LiveData. Each delivered list replaces the adapter and posts an AlbumLayoutRunnable.
 * Meanwhile the scroll listener writes the vertical offset into the view model, which outlives the
 * view.
 */
package com.evviren.nyarchives.ui.main.albumList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.utils.ColumnMetrics

/**
 * The album cabinet: a grid of album covers; a tap opens the album's details.
 */
class AlbumFragment : Fragment() {

    val portraitColumnCount = 2
    val landscapeColumnCount = 4
    val padding = 25

    lateinit var viewModel: AlbumViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(AlbumViewModel::class.java)
        // A recreated fragment gets the same view model back, so a loaded list is not fetched
        // again. albums stays null while a fetch is running or after it has failed, so a new
        // fragment then starts another load.
        if (viewModel.albums.value == null) {
            viewModel.load()
        }
        Analytics.reportView("Album Cabinet")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.album_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler = view.findViewById<RecyclerView>(R.id.album_recycler)
        // The offset is kept as the grid reports it, so the runnable's restoring scroll adds nothing.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // computeVerticalScrollOffset is the absolute offset from the top of the grid, not
                // the dy of this one event.
                viewModel.position = recyclerView.computeVerticalScrollOffset()
            }
        })
        // This is bound to the view's lifecycle, so a destroyed view stops receiving lists. A new
        // view gets the current list at once, which rebuilds the adapter.
        viewModel.albums.observe(viewLifecycleOwner, Observer { albums ->
            recycler.adapter = AlbumListAdapter(albums, ColumnMetrics(0, 0, 0, 0), context)
            // view.post queues the runnable on the view's message queue, so it runs after the code
            // that delivered this list has finished.
            view.post(AlbumLayoutRunnable(this, view))
        })
    }
}
