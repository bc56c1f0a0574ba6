/*
 * After attachment, builds a GridView of the box set's items inside results_tab_container, sized
 * tall enough to hold every row. The column count follows orientation, and column width and
 * spacing come from calculateColumnWithdAndPadding using the container's measured width. configure
 * must run before attachment because the posted showGrid reads boxSetDetailsModel. A tap opens the
 * detail screen matching the item's timeline type and reports the click to Analytics.
 */
package com.evviren.nyarchives.ui.main.details.boxSet

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.TimelineObject
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.details.bookDetails.BookDetailsFragment
import com.evviren.nyarchives.ui.main.details.filmDetails.FilmDetailsFragment
import com.evviren.nyarchives.utils.calculateColumnWithdAndPadding
import com.evviren.nyarchives.utils.DisplayUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class BoxSetDetailTabs: ConstraintLayout, KoinComponent {

    /**
     * Passed to calculateColumnWithdAndPadding; the padding it returns is used as both vertical
     * and horizontal spacing.
     */
    val padding = 25
    val landscapeColumnCount = 3
    val portraitColumnCount = 2

    lateinit var boxSetDetailsModel: BoxSetDetailsModel
    lateinit var containerView: FrameLayout

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posted so containerView has been measured; run directly, its measuredWidth could still
        // be zero.
        post { showGrid() }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        containerView = findViewById(R.id.results_tab_container)
    }

    fun configure(viewModel: BoxSetDetailsModel) {
        boxSetDetailsModel = viewModel
    }

    private fun showGrid() {

        var numberOfColumns = landscapeColumnCount
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            numberOfColumns = portraitColumnCount
        }

        val displayUtils = get<DisplayUtils>()

        val boxSetItems = boxSetDetailsModel.items
        // The column width derived here also sizes each adapter cell and sets the grid height
        // below.
        val columnDimensions = calculateColumnWithdAndPadding(containerView.measuredWidth, numberOfColumns, padding, true)

        // Round up so a partially filled last row still gets space
        var rowCount = boxSetItems.size / numberOfColumns
        // For example, 7 items in 3 columns gives 7 / 3 = 2 with remainder 1, so rowCount becomes
        // 3.
        if(boxSetItems.size % numberOfColumns > 0) {
            rowCount++
        }

        val gridView = GridView(context)
        val linerlayoutParms = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            columnDimensions.columnWidth*rowCount
        )
        linerlayoutParms.setMargins(0, displayUtils.convertDpToPixels(8f), 0, 0)
        gridView.layoutParams = linerlayoutParms
        gridView.columnWidth = columnDimensions.columnWidth
        gridView.verticalSpacing = columnDimensions.padding
        gridView.horizontalSpacing = columnDimensions.padding
        gridView.numColumns = numberOfColumns
        gridView.adapter = BoxSetGridAdapter(context, columnDimensions.columnWidth, boxSetDetailsModel.items)

        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes the same list handed to the adapter, so it maps straight to the
                // tapped item.
                val item = boxSetDetailsModel.items[position]
                val type = item.timelineObject.type

                // A type matching none of these branches opens nothing, though the click is still
                // reported below.
                if(type == TimelineObject.TimelineTypes.Album.type) {
                    AlbumDetailsFragment.Factory.showForId(item.timelineObject.objectId)
                } else if(type == TimelineObject.TimelineTypes.Film.type) {
                    FilmDetailsFragment.showForId(item.timelineObject.objectId)
                } else if(type == TimelineObject.TimelineTypes.Book.type) {
                    BookDetailsFragment.showForId(item.timelineObject.objectId)
                } else if(type == TimelineObject.TimelineTypes.BoxSet.type) {
                    BoxSetDetailsFragment.showForId(item.timelineObject.objectId)
                }

                // A null title is reported as "Unknown".
                Analytics.reportItemClicked(boxSetDetailsModel.title ?: "Unknown", item.timelineObject.objectId)
            }
        }

        containerView.addView(gridView)
        // Asks for a new layout pass so the parent measures the newly added grid.
        requestLayout()
    }

}
