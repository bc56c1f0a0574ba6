/*
 * Lays out spanned article text in side-by-side columns, then draws it and finds links under a
 * tap. layout scales the text, sizes image, iframe and rule spans to one column's width, and then
 * splitIntoColumns measures every line once. It splits those lines between the columns and moves
 * lines forward until the last column is no taller than the first, then builds one StaticLayout
 * per column. splitIntoColumns fills staticLayouts and columnFrames, which must exist before draw
 * or handleClick runs. Both lists use the same column index, with a null layout for an empty
 * column.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.text.Spannable
import android.text.StaticLayout
import android.util.Log
import android.view.View
import com.evviren.nyarchives.extensions.contains
import com.evviren.nyarchives.extensions.offsettedPoint
import com.evviren.nyarchives.extensions.scale
import com.evviren.nyarchives.textParser.span.AssetImageSpan
import com.evviren.nyarchives.textParser.span.HorizontalRuleSpan
import com.evviren.nyarchives.textParser.span.IFrameSpan
import com.evviren.nyarchives.textParser.span.LinkSpan
import com.evviren.nyarchives.textParser.span.ParagraphLineHeight
import com.evviren.nyarchives.utils.ColumnMetrics
import com.evviren.nyarchives.utils.calculateColumnWithdAndPadding
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.koin.standalone.KoinComponent

class ContrarianArticleTextComponent(view: WeakReference<View>,
                                     markdown: Spannable) : ContrarianMarkdownComponent(view, markdown), KoinComponent {

    /**
     * Returns the height of the tallest column in pixels, counting the top space of the first
     * column; the base class layout uses this value as the component's frame height.
     */
    override fun layout(scale: Float, width: Int, articleMetrics: ArticleMetrics) : Int {
        scaledText = markdown.scale(scale) as Spannable

        val columnValues = calculateColumnWithdAndPadding(width, articleMetrics.columnCount, articleMetrics.spacing, true)

        //Update spans with correct width
        scaledText.getSpans(0, scaledText.length, Any::class.java).forEach {
            when (it) {
                is AssetImageSpan -> it.updateImageWidth(columnValues.columnWidth, columnValues.padding, view)
                is IFrameSpan -> it.updateForWidth(columnValues.columnWidth)
                is HorizontalRuleSpan -> it.updateForWidth(columnValues.columnWidth, scale)
            }
        }

        frame.right = width
        this.columnMetrics = columnValues
        return splitIntoColumns(columnValues, scaledText)
    }

    private fun splitIntoColumns(columMetrics: ColumnMetrics, spannable: Spannable) : Int {
        var height = 0

        // Every line is measured once at column width, and the split below only picks line ranges
        // from this layout.
        val layout = createStaticLayout(spannable, columMetrics.columnWidth, 0, spannable.length)
        var numLines = layout.lineCount
        // This is integer division, so 31 lines in 3 columns give 10 lines per column before any
        // adjustment.
        var pageLineLength = numLines / columMetrics.columnCount

        //If extra Top Space is greater than 0, remove the line height + extra top padding
        val columnLineInfo = mutableListOf<ColumnLineInfo>()
        var colStart = 0

        // This is the number of lines that fit inside extraTopSpace; the first column gives up
        // that many lines because it starts below that space.
        val lineForVertical = layout.getLineForVertical(extraTopSpace)

        // Grid used to snap the first column's bottom; the first ParagraphLineHeight span wins, 0
        // when there is none, which snaps nothing.
        val lineHeights = spannable.getSpans(0, spannable.length, ParagraphLineHeight::class.java).firstOrNull()?.height?.roundToInt() ?: 0

        for (i in 0 until columMetrics.columnCount) {
            val colEnd: Int = if (i == 0 && lineForVertical > 0 && columMetrics.columnCount > 1) {
                val defaultEnd = max(0, pageLineLength -  lineForVertical)
                val remainingColHeight = pageLineLength - defaultEnd
                val numRemainingCols = columMetrics.columnCount - 1
                pageLineLength += remainingColHeight / numRemainingCols
                defaultEnd
            } else if (i == columMetrics.columnCount - 1) {
                // The last column takes the lines that the division leaves over, e.g. 11 of 31.
                numLines
            } else {
                colStart + pageLineLength
            }
            // An end of -1 marks an empty column, which gets a null layout below.
            if (colEnd == 0) {
                columnLineInfo.add(ColumnLineInfo(0, -1))
            } else {
                // The stored end is inclusive, so the next column starts at colEnd.
                columnLineInfo.add(ColumnLineInfo(colStart, colEnd - 1))
            }
            colStart = colEnd
        }

        if (columMetrics.columnCount > 1) {
            //Figure out if we fit
            var checkPageLength = true
            // Each pass compares the last column's height with the first column's bottom, rounded
            // up to the line-height grid, and moves lines forward while the last column is taller.
            do {
                //Check first col top
                val colTop = if (columnLineInfo[0].end >= 0) {
                    extraTopSpace + layout.getLineBottom(columnLineInfo[0].end)
                } else {
                    extraTopSpace
                }

                //If colTop is not a multiple of lineheight, get the next number that is
                val extra = if (lineHeights > 0) colTop % lineHeights else 0
                // For example, colTop 130 with lineHeights 24 gives extra 10 and adjTop 144; with
                // lineHeights 0, adjTop equals colTop.
                val adjTop = colTop + (lineHeights - extra)

                //Check height of the last column
                val bottom = layout.getLineBottom(min(columnLineInfo[columnLineInfo.lastIndex].end, layout.lineCount - 1))
                val top = layout.getLineTop(columnLineInfo[columnLineInfo.lastIndex].start)
                val colHeight = bottom - top

                if (colHeight > adjTop) {
                    //Add an extra line
                    columnLineInfo.forEachIndexed { i, line ->
                        if (line.start == 0 && i == 0) {
                            line.end++
                        } else {
                            line.start = columnLineInfo[i - 1].end + 1
                            line.end += 2
                        }
                        // This clamp keeps each end within the lines of the full layout.
                        line.end = min(numLines - 1, line.end)
                    }
                } else {
                    checkPageLength = false
                }

            } while (checkPageLength)
            // Each non-empty range becomes its own StaticLayout, running from its first line's
            // start to its last line's visible end, so that line's trailing whitespace is dropped;
            // empty ranges map to null.
            staticLayouts = columnLineInfo.map {
                var tempLayout : StaticLayout? = null
                if (it.end >= 0) {
                    val start = layout.getLineStart(it.start)
                    val end = layout.getLineVisibleEnd(it.end)
                    tempLayout = createStaticLayout(spannable, columMetrics.columnWidth, start, end)
                }
                tempLayout
            }
        } else {
            // A single column draws the full layout as it was built.
            staticLayouts = listOf(layout)
        }

        val frames = mutableListOf<Rect>()
        staticLayouts.forEachIndexed { i, col ->
            var colHeight = col?.height ?: 0
            val frame = Rect()
            // Only non-empty columns after the first start at the top. The first column and any
            // null column sit below extraTopSpace, and that space counts toward their height.
            if (col != staticLayouts.first() && col != null) {
                frame.top = 0
                frame.bottom = frame.top + colHeight

            } else {
                frame.top = extraTopSpace
                frame.bottom = frame.top + colHeight
                colHeight += extraTopSpace
            }
            // For example, columnWidth 300 and padding 20 put column 2 at x 640.
            frame.left = i * (columMetrics.columnWidth + columMetrics.padding)
            frame.right = frame.left + columMetrics.columnWidth

            height = max(height, colHeight)
            frames.add(frame)
        }
        columnFrames = frames
        return height
    }

    /**
     * The parent has already translated the canvas to this frame's origin. Columns are culled
     * against this component's own bounds moved to (0, 0), not against updateFrame.
     */
    override fun draw(canvas: Canvas, updateFrame: Rect) {
        if (Rect.intersects(frame, updateFrame)) {
            staticLayouts.forEachIndexed { i, staticLayout ->
                val offsettedFrame = Rect(frame)
                offsettedFrame.offset(-frame.left, -frame.top)
                if (Rect.intersects(offsettedFrame, columnFrames[i])
                 ) {
                    canvas.save()
                    canvas.translate(columnFrames[i].left.toFloat(), columnFrames[i].top.toFloat())
                    // The null layout of an empty column draws nothing.
                    staticLayout?.draw(canvas)
                    canvas.restore()
                }
            }
        }
    }

    /**
     * The point arrives in the parent's coordinates and is moved into this component's
     * coordinates, then into the hit column's, to find the character offset under it. Only the
     * first column whose frame contains the point is checked. A hit with no LinkSpan, or a hit on
     * an empty column, returns null without trying other columns.
     */
    override fun handleClick(point: Point): ClickedComponent? {
        val adjustedPoint = point.offsettedPoint(-frame.left, -frame.top)

        columnFrames.forEachIndexed { i, frame ->
            if (frame.contains(adjustedPoint)) {
                val staticLayout = staticLayouts[i] ?: return null

                val columnPoint = adjustedPoint.offsettedPoint(-frame.left, -frame.top)

                val line = staticLayout.getLineForVertical(columnPoint.y)
                val offset = staticLayout.getOffsetForHorizontal(line, columnPoint.x.toFloat())

                val spanned = staticLayout.text as? Spannable ?: return null

                val link = spanned.getSpans(offset, offset, LinkSpan::class.java).firstOrNull()
                view.get()?.let { view ->
                    Log.d("!@#", "On click $view")
                }
                if (link != null) {
                    return ClickedComponent(
                            this,
                            link.destination)
                }

                return null
            }
        }
        return null
    }
}
