/*
 * Feeds a RecyclerView with a themed chart list. Row 0 is a banner image and row 1 holds column
 * headings. Next comes one row per chart position, and a last footer row shows footerString with
 * tappable links. The theme and banner come from chartType. When rows bind or detach, the adapter
 * hands the player button of the row matching nowPlaying to the PlayerButtonStateController, or
 * clears it.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.charts.Chart.ChartType
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.playback.PlaybackState
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.top10.Top10ChartPosition
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.top40.Top40ChartPosition
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerButtonStateController
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerImageButton

class ChartRecylerViewAdapter(val context: Context, private val chartType: ChartType, private val buttonStateController: PlayerButtonStateController) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives the chart index stored in a row's tag, not the adapter position.
     */
    var clickHandler: ((position:Int)->Unit)? = null

    /**
     * Unlike items and footerString, assigning this or nowPlaying does not call
     * notifyDataSetChanged, so bound rows keep their button state until they are bound again.
     */
    var playbackState: PlaybackState? = null
        set(value) {
            field = value
        }

    var nowPlaying: NowPlaying? = null
        set(value) {
            field = value
        }

    /**
     * Replacing the list rebinds every row, and getItemCount derives the header and footer rows
     * from its size.
     */
    var items : List<ChartPosition> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var footerString: SpannableString = SpannableString("")
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    /**
     * These numbers are what getItemViewType gives RecyclerView and what onCreateViewHolder maps
     * back to a holder.
     */
    enum class HolderType(var type: Int) {
        HeaderImage(0),
        ColumnHeadings(1),
        BottomLine(2),
        ChartItem(3);

        companion object {
            fun fromTypeValue(type: Int): HolderType {
                // Any unknown number falls back to ChartItem.
                return values().firstOrNull { viewType -> viewType.type == type } ?: ChartItem
            }

        }
    }

    /**
     * The chart list starts with a header image and column headings, so chart positions
     * are offset by 2 in the view.
     */
    fun viewIndexForChartPosition(position: Int):Int = position + 2


    private fun getThemeId() : Int {
        return when (chartType) {
            ChartType.Top40 -> R.style.Top40
            ChartType.Top10 -> R.style.Top10
        }
    }

    private fun getHeaderId() : Int {
        return when (chartType) {
            ChartType.Top40 -> R.drawable.ic_top_40_banner
            ChartType.Top10 -> R.drawable.ic_top_10_banner
        }
    }

    /**
     * Returns an index into items, not an adapter position. Top40 matches by track id and Top10 by
     * album id. The return inside let exits with the result of indexOfFirst, which is -1 when
     * there is no match. It also returns -1 when nothing is playing.
     */
    fun getCurrentPlayerChartPosition() : Int  {
        return when (chartType) {
            ChartType.Top40 -> {
                nowPlaying?.let { nowPlaying ->
                    return items.indexOfFirst { chartPosition ->
                        (chartPosition as? Top40ChartPosition)?.trackId == nowPlaying.track.trackId
                    }
                } ?: -1
            }
            ChartType.Top10 -> {
                nowPlaying?.let { nowPlaying ->
                    return items.indexOfFirst { chartPosition ->
                        (chartPosition as? Top10ChartPosition)?.albumId == nowPlaying.track.albumId
                    }
                } ?: -1
            }
        }
    }



    override fun getItemViewType(position: Int): Int {
        // With 40 items, rows 2 to 41 are chart items and row 42 (lastIndex 39 + 3) is the footer.
        return when (position) {
            0 -> HolderType.HeaderImage.type
            1 -> HolderType.ColumnHeadings.type
            (items.lastIndex+3) -> HolderType.BottomLine.type
            else -> HolderType.ChartItem.type
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // make layouts with appropriate theme for chart
        val themeContext = ContextThemeWrapper(context, getThemeId())
        val holdertype = HolderType.fromTypeValue(viewType)

        return when (holdertype) {
            HolderType.HeaderImage-> ChartHeaderViewHolder.create(themeContext, parent, getHeaderId())
            HolderType.ColumnHeadings -> ChartTitleBarViewHolder.create(themeContext, parent)
            HolderType.BottomLine-> ChartBottomLineViewHolder.create(themeContext, parent)
            HolderType.ChartItem-> ChartItemViewHolder.create(themeContext, parent)
        }
    }

    /**
     * Drops the controller's reference to a player button when the row showing the playing chart
     * entry is detached, since that view may be recycled for another item.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is ChartItemViewHolder) {
            holder.view.tag.let {position ->
                if (position as Int == getCurrentPlayerChartPosition()) {
                    buttonStateController.setPlayerImageButton(null)
                }
            }

        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChartItemViewHolder) {
            // adjust position for only items from the chart dataset
            val chartUIPosition = position - 2

            // Keeps a footer-range position from indexing past items; for example, adapter
            // position 5 binds items[3].
            if (chartUIPosition <= items.lastIndex) {
                holder.bind(items[chartUIPosition])
                holder.view.tag = chartUIPosition

                // A null playbackState clears the controller; otherwise only the playing row's
                // button is handed to it.
                playbackState?.let {playbackState ->
                    if (playbackState != null && chartUIPosition == getCurrentPlayerChartPosition()) {
                        buttonStateController.setPlayerImageButton(holder.view.findViewById<PlayerImageButton>(R.id.player_button))
                    }
                } ?: run {
                    buttonStateController.setPlayerImageButton(null)
                }
            }

            // The listener reads the tag at click time, so a recycled view reports the index of
            // the item it currently shows.
            holder.view.setOnClickListener { v ->
                v.tag?.let { tag ->
                    (tag as? Int)?.let {position ->
                        clickHandler?.invoke(position)
                    }
                }
            }

        } else if (holder is ChartBottomLineViewHolder) {

            holder.footerText.text = footerString
            // LinkMovementMethod makes clickable spans in footerString respond to taps.
            holder.footerText.movementMethod = LinkMovementMethod.getInstance()

        }
    }


    // besides the chart items, there is a header, a column header, and a footer
    override fun getItemCount(): Int {
        // An empty list shows nothing, not even the header or footer.
        return if (items.size > 0) {
            items.size + 3
        } else {
            0
        }
    }

}
