/*
 * Drives the horizontal list of menu titles that sits above the pages. It keeps the selected index
 * and redraws both the old and the new cell when the selection moves. Clicks report to Analytics
 * and then pass the position and the cell's chart tag to itemClickedHandler. Colours are read from
 * ContrarianTheme on each bind, so a full rebind is enough to switch dark mode. The recycler
 * reference is only set once the adapter is attached.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import java.lang.ref.WeakReference

class ContrarianMenuAdapter : RecyclerView.Adapter<ContrarianMenuAdapter.ViewHolder>() {
    /**
     * Set in onAttachedToRecyclerView; calling selectItem before the adapter is attached throws
     * because this is still uninitialised.
     */
    lateinit var ourRecycler: WeakReference<RecyclerView>
    var selectedPosition = 0
    private var titles: List<CharSequence> = emptyList()
    /**
     * Receives the clicked position and the cell's tag, which is a chart menu id or 0 for content
     * pages.
     */
    var itemClickedHandler: ((Int, Int) -> Unit)? = null

    fun updateTitles(titles: List<CharSequence>) {
        // A copy is kept, so later changes to the caller's list are not seen until updateTitles is
        // called again.
        this.titles = titles.toList()

        notifyDataSetChanged()
    }

    /**
     * No state changes here; rebinding every cell makes onBindViewHolder read the current theme.
     */
    fun updateToDarkMode() {
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        ourRecycler = WeakReference<RecyclerView>(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.contarian_menu_cell, parent, false) as ContrarianMenuCell

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return titles.size
    }

    /**
     * The old position is invalidated before selectedPosition changes, so its cell is redrawn
     * without the highlight; then the new cell is redrawn with it.
     */
    fun selectItem(item: Int, smoothScroll: Boolean = false) {
        notifyItemChanged(selectedPosition)
        selectedPosition = item
        notifyItemChanged(item)

        if (smoothScroll) {
            ourRecycler.get()?.smoothScrollToPosition(item)
        } else {
            ourRecycler.get()?.scrollToPosition(item)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.view.menuItem = titles[position]
        holder.view.isSelected = selectedPosition == position


        // Only the last cell hides its divider; INVISIBLE keeps the space it takes, so all cells
        // keep the same size.
        if (position == titles.size - 1) {
            holder.view.findViewById<View>(R.id.divider).visibility = View.INVISIBLE
        } else {
            holder.view.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }

        var lineColor = R.color.black
        var textColor = R.color.black
        if (ContrarianTheme.isDarkMode()) {
            lineColor = R.color.dark_mode_display_color
            textColor = R.color.dark_mode_display_color
        }

        holder.view.findViewById<View>(R.id.divider).setBackgroundColor(holder.itemView.context.resources.getColor(lineColor))
        holder.view.findViewById<TextView>(R.id.contrarian_menu_title).setTextColor(holder.itemView.context.resources.getColor(textColor))
    }

    inner class ViewHolder(val view: ContrarianMenuCell) : RecyclerView.ViewHolder(view), View.OnClickListener {
        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Clicks that arrive while the holder is being removed or rebound have no position and
            // are ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            notifyItemChanged(selectedPosition)
            selectedPosition = adapterPosition
            notifyItemChanged(selectedPosition)

            Analytics.reportContrarianMenuClicked(titles[selectedPosition].toString())

            // The tag is set by ContrarianMenuCell.menuItem when the cell is bound, so it matches
            // the current title.
            itemClickedHandler?.invoke(selectedPosition, view.tag as Int)
        }
    }
}
