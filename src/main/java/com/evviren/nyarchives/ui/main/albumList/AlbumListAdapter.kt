/*
 * Shows each album entry as a square, blurred-shadow image that Glide loads at the current column
 * width. It reports no items until columnMetrics has a positive width, so nothing is created or
 * bound before the layout has sized the grid. Taps go through the weakly held onItemClick, so
 * nothing happens once that reference is cleared. If no context was supplied, the parent's context
 * is captured on the first view creation.
 */
package com.evviren.nyarchives.ui.main.albumList

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.ui.main.timeline.ShadowImageView
import com.evviren.nyarchives.utils.ColumnMetrics
import java.lang.ref.WeakReference
import org.jetbrains.anko.AnkoLogger

class AlbumListAdapter(private val albums: List<AlbumEntry>, var columnMetrics: ColumnMetrics, private var context: Context?) : RecyclerView.Adapter<AlbumListAdapter.ViewHolder>() {

    var onItemClick: WeakReference<((entry: AlbumEntry) -> Unit)>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutParam: GridLayoutManager.LayoutParams

        if (this.context == null) {
            this.context = parent.context
        }
        val view = ShadowImageView(this.context!!).apply {
            setBlurRadius(18F)
        }
        // The size is fixed when the holder is created, so changing columnMetrics only affects
        // holders created afterwards.
        layoutParam =
                GridLayoutManager.LayoutParams(columnMetrics.columnWidth, columnMetrics.columnWidth)
        view.layoutParams = layoutParam
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This guards against stale positions and a missing context rather than failing on them.
        if (albums.size > position && context != null) {
            holder.bind(albums[position].asset.url, columnMetrics.columnWidth, context!!)
        }
    }

    /**
     * With a column width of 0, ten albums still yield 0 items.
     */
    override fun getItemCount() = if (columnMetrics.columnWidth > 0) {
        albums.size
    } else {
        0
    }

    inner class ViewHolder(val view: ImageView) : RecyclerView.ViewHolder(view), AnkoLogger {

        var imageView: ImageView = view

        init {
            view.setOnClickListener {
                // adapterPosition can be -1 while the holder is being removed or updated, so the
                // index is checked before it is used.
                if (adapterPosition in albums.indices) {
                    onItemClick?.get()?.invoke(albums[adapterPosition])
                }
            }
        }

        /**
         * The image is center-cropped at size×size, and the placeholder is shown until the load
         * completes.
         */
        fun bind(url: String, size: Int, context: Context) {
            val options = RequestOptions()
                    .centerCrop()
                    .override(size, size)
                    .placeholder(R.drawable.album_placeholder)
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(imageView)
        }
    }

}
