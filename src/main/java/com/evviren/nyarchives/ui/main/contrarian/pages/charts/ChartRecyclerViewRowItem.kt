/*
 * Draws one chart row from a ChartPosition and keeps its rank marks in step with the player
 * button. display fills the labels and colours, then registers a pre-draw listener. Before each
 * frame, that listener hides the position label and start image while the player button is visible
 * and shows them again otherwise. The listener is removed on detach and re-added on each display.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerImageButton

class ChartRecyclerViewRowItem @JvmOverloads constructor(
    context: Context,
    attrs : AttributeSet? = null,
    defStyleAttr : Int = 0
) : ConstraintLayout( context, attrs, defStyleAttr ) {

    /**
     * Last position passed to display; null until the first call.
     */
    var chartPosition: ChartPosition? = null

    fun display(chartPosition: ChartPosition) {
        findViewById<TextView>( R.id.position_label ).text = chartPosition.current.toString()
        findViewById<ImageView>( R.id.start_image ).visibility = if ( chartPosition.current == 1 ) View.VISIBLE else View.INVISIBLE

        val textColor = if ( chartPosition.current == 1 ) {
            context.resources.getColor( R.color.chart_background )
        } else {
            context.resources.getColor( R.color.chart_text )
        }

        findViewById<TextView>( R.id.position_label ).setTextColor( textColor )
        findViewById<TextView>( R.id.title_label ).text = chartPosition.title
        // A null previous shows "--"; previous 7 shows "7".
        val lastPositionText = if ( chartPosition.previous == null ) "--" else chartPosition.previous?.toString()
        findViewById<TextView>( R.id.last_posttion_label ).text = lastPositionText
        // Odd ranks get the alternate colour: 3 % 2 is 1, so rank 3 is shaded while rank 4 is
        // clear.
        if ( chartPosition.current % 2 > 0 ) {
            findViewById<LinearLayout>( R.id.position_container ).setBackgroundColor( context.resources.getColor( R.color.alternate_chart_row ) )
        } else {
            findViewById<LinearLayout>( R.id.position_container ).setBackgroundColor( context.resources.getColor( R.color.clear ) )
        }
        findViewById<TextView>( R.id.total_weeks_label ).text = chartPosition.totalWeeks.toString()

        // Removing first keeps a rebound row from registering the same listener twice.
        viewTreeObserver.removeOnPreDrawListener( predrawListener )
        viewTreeObserver.addOnPreDrawListener( predrawListener )
        this.chartPosition = chartPosition
    }

    var predrawListener = ViewTreeObserver.OnPreDrawListener {
        val playerButton = findViewById<PlayerImageButton>( R.id.player_button )

        if ( playerButton.visibility == View.VISIBLE ) {
            findViewById<ImageView>( R.id.start_image ).visibility = View.INVISIBLE
            findViewById<TextView>( R.id.position_label ).visibility = View.INVISIBLE
        } else {

            // Parses as (tag as? Int ?: -1) == 0, so a null or non-Int tag counts as -1 and leaves
            // the start image as it is.
            if ( tag as? Int ?: -1 == 0 ) {
                findViewById<ImageView>( R.id.start_image ).visibility = View.VISIBLE
            }
            findViewById<TextView>( R.id.position_label ).visibility = View.VISIBLE
        }
        // Returning true lets the frame go on to draw.
        true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnPreDrawListener( predrawListener )
    }

}
