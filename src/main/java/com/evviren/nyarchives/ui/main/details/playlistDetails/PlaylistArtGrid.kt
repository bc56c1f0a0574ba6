/*
 * Shows up to four playlist cover images in a grid, choosing which cells are visible and how they
 * span from the number of assets. refreshArt first resets the three secondary cells, then adjusts
 * the layout for the count, then loads each image by index. loadImage chooses between a remote
 * url, a bundled drawable or clearing the cell.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.gridlayout.widget.GridLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.ui.search.DefaultImages

class PlaylistArtGrid(context: Context, attrs: AttributeSet) : GridLayout(context, attrs) {

    init {
        inflate(context, R.layout.playlist_art_grid, this)
    }

    fun refreshArt(assets: List<String?>?) {
        // Every cell but the top left one is shown only when there are exactly four images
        listOf(
            findViewById<ImageView>(R.id.top_right_art),
            findViewById<ImageView>(R.id.bottom_left_art),
            findViewById<ImageView>(R.id.bottom_right_art)
        ).forEach {
            // Undoes the two-row span that an earlier three-image call may have set, so a later
            // call with four images gets normal cells.
            resetRowSpan(it)
            it.hideView(assets?.size != 4)
        }

        // A null list counts as zero, which clears the top left cell; with one image, only the top
        // left cell stays visible.
        when(assets?.size ?: 0) {
            0 -> loadImage(findViewById(R.id.top_left_art), null)
            2 -> {
                findViewById<ImageView>(R.id.top_right_art).hideView(false)
            }
            3 -> {
                findViewById<ImageView>(R.id.top_right_art).hideView(false)
                findViewById<ImageView>(R.id.bottom_left_art).hideView(false)
                // With three images the top right one covers both rows
                (findViewById<ImageView>(R.id.top_right_art).layoutParams as GridLayout.LayoutParams).rowSpec =
                    spec(UNDEFINED, 2, 1.0f)
            }
        }

        if (assets != null && assets.isNotEmpty()) {
            val views = listOf(
                findViewById<ImageView>(R.id.top_left_art),
                findViewById<ImageView>(R.id.top_right_art),
                findViewById<ImageView>(R.id.bottom_left_art),
                findViewById<ImageView>(R.id.bottom_right_art)
            )
            // Images go to cells by index, so with three assets the first fills top left, the
            // second the tall top right cell and the third bottom left.
            assets.
            take(4).
            forEachIndexed { i, asset ->
                when(asset) {
                    // Entries that match these DefaultImages columns use bundled drawables instead
                    // of a remote lookup.
                    DefaultImages.NYATC   .column -> loadImage(views[i], null, R.drawable.timescontrarian_article_default)
                    DefaultImages.Songs.column -> loadImage(views[i], null, R.drawable.songs_default)
                    else                       -> loadImage(views[i], Asset.withContentfulId(asset ?: "")?.url)
                }
            }
        }
    }


    private fun loadImage(target: ImageView, url: String?, defImag: Int? = null) {

        val options = RequestOptions().
            placeholder(R.color.detail_view_brown_disabled).
            fitCenter()

        // A non-empty url wins over defImag; with neither, clearing the target keeps an earlier
        // image from lingering in the cell.
        when {
            !url.isNullOrEmpty() -> Glide.with(context).load(url )            .apply(options).into(target)
            null != defImag  -> Glide.with(context).load(defImag)         .apply(options).into(target)
            else             -> Glide.with(context).clear(target)
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden cells take no space in the grid.
     */
    private fun View.hideView(hidden: Boolean = true) =
        when(hidden) { true -> GONE; else -> VISIBLE }.let { visibility = it }

    private fun resetRowSpan(view: View) {
        (view.layoutParams as GridLayout.LayoutParams).rowSpec = spec(UNDEFINED, 1, 1.0f)
    }
}
