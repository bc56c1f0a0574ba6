/*
 * Binds the timeline view model's items to ShadowImageView cells. Each cell loads its asset URL
 * with Glide and shows a placeholder meanwhile: an album image for albums and box sets, and a
 * half-transparent gray for other types. A tap on a cell reports analytics and opens the details
 * screen for the item's type. The item count comes from the model's live list, but it is zero
 * whenever the visible date range spans one day or less.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.TimelineObject
import com.evviren.nyarchives.extensions.daysBetween
import com.evviren.nyarchives.extensions.year
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.details.bookDetails.BookDetailsFragment
import com.evviren.nyarchives.ui.main.details.boxSet.BoxSetDetailsFragment
import com.evviren.nyarchives.ui.main.details.filmDetails.FilmDetailsFragment
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.withAlpha

class TimelineAdapter(private val timelineViewModel: TimelineViewModel, private var context: Context?) : RecyclerView.Adapter<TimelineAdapter.ViewHolder>(), AnkoLogger {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // When no context was passed in, the parent's context is stored and reused for every later
        // bind.
        if(this.context == null) this.context = parent.context
        return ViewHolder(ShadowImageView(this.context!!).apply {
            this.setBlurRadius(18f)
            this.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads the LiveData's current list; if that list is null or too short for this position,
        // the holder is not rebound and keeps its previous image and click listener.
        this.timelineViewModel.items.value?.apply list@{
            if (this.size > position) {
                this@TimelineAdapter.context?.apply {
                    holder.bind(this@list[position].timelineObject, this@list[position].asset.url, this)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // A visible range of one day or less yields no items, even when the list is filled.
        if(this.timelineViewModel.visibleStartDate.daysBetween(this.timelineViewModel.visibleEndDate) <=1) return 0
        return this.timelineViewModel.items.value?.size ?: 0
    }

    class ViewHolder(val view: ImageView) : RecyclerView.ViewHolder(view), AnkoLogger {
        var imageView: ImageView = view

        fun bind(timelineObject: TimelineObject, url: String, context: Context) {
            val placeholder = when (timelineObject.type) {
                // Albums and box sets share the album placeholder; every other type gets medium
                // gray at alpha 128, about half opacity.
                TimelineObject.TimelineTypes.Album.type, TimelineObject.TimelineTypes.BoxSet.type -> ContextCompat.getDrawable(context, R.drawable.album_placeholder)
                else -> ColorDrawable(ContextCompat.getColor(context, R.color.medium_gray).withAlpha(128))
            }
            val options = RequestOptions().placeholder(placeholder).fitCenter()
            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(imageView)
            // The listener is replaced on each bind, so a recycled holder opens the item it was
            // last bound to. Types outside the four listed do nothing on click. An exception
            // thrown while opening details is caught, and the click then has no effect.
            imageView.setOnClickListener {
                info("Clicked in Timeline, date = ${timelineObject.timelineDate.year} and is a ${timelineObject.type}")
                Analytics.reportItemClicked("timeline", timelineObject.objectId)
                try {
                    when (timelineObject.type) {
                        // Albums are opened through the Factory object; the other three types call
                        // showForId on the fragment class directly.
                        TimelineObject.TimelineTypes.Album.type -> AlbumDetailsFragment.Factory.showForId(timelineObject.objectId)
                        TimelineObject.TimelineTypes.Film.type -> FilmDetailsFragment.showForId(timelineObject.objectId)
                        TimelineObject.TimelineTypes.Book.type -> BookDetailsFragment.showForId(timelineObject.objectId)
                        TimelineObject.TimelineTypes.BoxSet.type -> BoxSetDetailsFragment.showForId(timelineObject.objectId)
                    }
                } catch (e: Exception) {

                }
            }
        }
    }
}
