/*
 * Draws a horizontal calendar strip for the slice of the timeline selected by clipRect: two rules
 * bounding a month bar across the vertical middle, a divider and centered short month name for
 * each month, and tick marks at month start and the quarter, half and three-quarter days, hanging
 * from the top and bottom edges. Every x position comes from the TimelineViewModel passed to
 * updateWithModel, in timeline pixels where x grows by daySpacing per day from visibleStartDate.
 * update, run on each layout, styles the two shared paints from the model, so a model must be set
 * before layout or the paints keep their defaults. onDraw walks the months between the clip edges
 * and hands each to drawMonthBar and drawTickMarkForDate.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.evviren.nyarchives.R
import com.evviren.nyarchives.extensions.addDays
import com.evviren.nyarchives.extensions.createAtDayOfMonth
import com.evviren.nyarchives.extensions.daysBetween
import com.evviren.nyarchives.extensions.endOfMonth
import com.evviren.nyarchives.extensions.firstOfMonth
import com.evviren.nyarchives.extensions.month
import com.evviren.nyarchives.extensions.nextMonth
import com.evviren.nyarchives.extensions.numberOfDaysInMonth
import com.evviren.nyarchives.extensions.string
import com.evviren.nyarchives.utils.DisplayUtils

import java.util.Date

import org.jetbrains.anko.withAlpha
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class TimelineCalendarView(context: Context, attributes: AttributeSet?)
    : View(context, attributes), KoinComponent {
    /**
     * Null until updateWithModel is called; onDraw, both draw helpers and update return early
     * while it is null.
     */
    private var timelineModel: TimelineViewModel? = null
    private val displayUtils: DisplayUtils = get() // Dependency injection
    /**
     * Alpha out of 255 given to black for both lines and text, so 76 draws them at roughly 30
     * percent opacity.
     */
    private val TextAlpha = 76

    /**
     * Window onto the full timeline in timeline pixel coordinates; while right or bottom is still
     * 0 onDraw draws nothing.
     */
    var clipRect: Rect = Rect()

    private var paint: Paint = Paint()
    private var textPaint: Paint = Paint()

    fun updateWithModel(model: TimelineViewModel) {
        timelineModel = model
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return
        val timelineModel = timelineModel ?: return // Nothing to draw without a model

        if (clipRect.right == 0 || clipRect.bottom == 0) return

        val daysVisible = daysBetween(timelineModel.visibleStartDate,
                timelineModel.visibleEndDate)
        if (daysVisible <= 0) return

        // Integer division turns the clip's pixel edges into whole-day offsets, e.g. left 1000
        // with daySpacing 40 gives day 25.
        val clipXOffset = clipRect.left / timelineModel.daySpacing
        val clippedEndOffset = clipRect.right / timelineModel.daySpacing

        // Widening to whole months lets months cut by the clip edges still get their bar, label
        // and ticks.
        val firstDate = firstOfMonth(timelineModel.visibleStartDate.addDays(clipXOffset))
        val lastDate = endOfMonth(timelineModel.visibleStartDate.addDays(clippedEndOffset))

        val scrollOffset = timelineModel.positionForDate(firstDate)

        // Saved so the translation below is undone by restoreToCount at the end of the pass.
        val originalMatrix = canvas.save()

        // After this shift, drawing at timeline x equal to clipRect.left lands at the view's left
        // edge, so all later calls can use timeline coordinates directly.
        canvas.translate(-clipRect.left.toFloat(), -clipRect.top.toFloat())

        // Draw the bounding rects around the calendar.
        val canvasCenter = canvas.height / 2
        // Upper and lower rules of the month bar, half of monthBarHeight above and below the
        // canvas center.
        canvas.drawLine(clipRect.left.toFloat(), (canvasCenter - timelineModel.monthBarHeight / 2).toFloat(),
                clipRect.right.toFloat(), (canvasCenter - timelineModel.monthBarHeight / 2).toFloat(), paint)
        canvas.drawLine(clipRect.left.toFloat(), (canvasCenter + timelineModel.monthBarHeight / 2).toFloat(),
                clipRect.right.toFloat(), (canvasCenter + timelineModel.monthBarHeight / 2).toFloat(), paint)

        var month  = firstDate
        // firstDate is a first-of-month and nextMonth steps one month, so each month overlapping
        // the clip is visited once.
        while (month <= lastDate) {
            val monthNum = month.month()
            drawMonthBar(month, canvas, paint)
            val totalDays = month.numberOfDaysInMonth()

            // For a 30-day month the ticks fall on days 8, 16 and 23 (30/4+1, 30/2+1, 90/4+1).
            val quarterMonth = month.createAtDayOfMonth((totalDays / 4)+1)
            val midMonth = month.createAtDayOfMonth((totalDays / 2)+1)
            val threeQuarterMonth = month.createAtDayOfMonth(3*totalDays / 4+1)
            val fullMonth = firstOfMonth(month)
            // A month() value of 0 gets the taller yearHeight tick at its start; every other month
            // uses monthHeight.
            val yearTickHeight = if (monthNum == 0) timelineModel.yearHeight.toFloat() else timelineModel.monthHeight.toFloat()

            drawTickMarkForDate(canvas, quarterMonth, timelineModel.quartermonthHeight.toFloat(), paint)
            drawTickMarkForDate(canvas, midMonth, timelineModel.midMonthHeight.toFloat(), paint)
            drawTickMarkForDate(canvas, threeQuarterMonth, timelineModel.quartermonthHeight.toFloat(), paint)
            drawTickMarkForDate(canvas, fullMonth, yearTickHeight, paint)
            month = month.nextMonth()
        }

        canvas.restoreToCount(originalMatrix)
    }

    /**
     * Draws the same tick twice, down from the top edge and up from the bottom edge, each of the
     * given height; ticks outside clipRect are skipped because both sides are in timeline
     * coordinates.
     */
    fun drawTickMarkForDate(canvas: Canvas, date: Date, height: Float, paint: Paint) {
        val timelineModel = timelineModel ?: return
        val xOffset = timelineModel.positionForDate(date)

        if (xOffset < clipRect.left || xOffset > clipRect.right) {
            return // Skip ticks outside the visible area.
        }
        canvas.drawLine(xOffset.toFloat(), 0f, xOffset.toFloat(), height, paint)
        canvas.drawLine(xOffset.toFloat(), canvas.height.toFloat() - height, xOffset.toFloat(), canvas.height.toFloat(), paint)
    }

    /**
     * Draws the divider at the month's start and centers the month name in the rectangle running
     * from this month's start to the next month's start, inset one pixel from both rules.
     */
    fun drawMonthBar(date: Date, canvas: Canvas, paint: Paint) {
        val timelineModel = timelineModel ?: return
        val monthStart = firstOfMonth(date)
        val startDays = daysBetween(timelineModel.visibleStartDate, monthStart)
        val xStart = startDays * timelineModel.daySpacing
        val canvasCenter = canvas.height / 2

        // The divider starts one pixel below the upper rule and ends on the lower one.
        canvas.drawLine(xStart.toFloat(), (canvasCenter - timelineModel.monthBarHeight /2.0)
                .toFloat() + 1, xStart.toFloat(), (canvasCenter + timelineModel.monthBarHeight /2.0)
                .toFloat(), paint)

        val monthEnd = daysBetween(timelineModel.visibleStartDate, monthStart.nextMonth())
        val xEnd = monthEnd * timelineModel.daySpacing
        val rect = Rect(xStart, canvasCenter - timelineModel.monthBarHeight / 2 + 1,
                xEnd, canvasCenter + timelineModel.monthBarHeight / 2 - 1)

        val month = date.string("MMM")
        val textRect = Rect()
        // Text bounds are measured from the baseline origin, so subtracting their center from the
        // rectangle's center puts the glyphs' visual center in the middle of the bar.
        textPaint.getTextBounds(month, 0, month.length, textRect)
        canvas.drawText(month, rect.exactCenterX() - textRect.exactCenterX(),
                rect.exactCenterY() - textRect.exactCenterY(), textPaint)
    }

    /**
     * Restyling on every layout keeps the paints in step with the model's current bar height.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        update()
    }

    fun update() {
        val timelineModel = timelineModel ?: return
        // Text is 4 px shorter than the bar, so a 40 px bar gives 36 px text.
        val fontSize = timelineModel.monthBarHeight - 4

        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK.withAlpha(TextAlpha)
        // One density-independent pixel, converted so lines look equally thin on every screen
        // density.
        paint.strokeWidth = displayUtils.convertDpToPixels(1f).toFloat()
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.stencilstd)
        textPaint.textSize = fontSize.toFloat()
        textPaint.color = Color.BLACK.withAlpha(TextAlpha)

        invalidate()
    }

    /**
     * The point is taken as the timeline position of this view's top-left corner, and the clip
     * keeps the view's own size.
     */
    fun updateClipPosition(point: Point) {
        clipRect = Rect(point.x, point.y, point.x + width, point.y + height)
        invalidate()
    }
}
