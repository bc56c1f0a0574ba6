/*
 * Turns a layout name into a grid of columns and a design width, then works out pixel column
 * widths, spacing and a scale factor for a given screen width. The constructor resolves the layout
 * and then fills in the column rules. calculate sizes the whole multi-column grid.
 * calculateForSingleColumn and centerMetricsForSingleColumn size one column and shrink the center
 * span when it would be narrower than its design width. Every result is packed into a
 * ContrarianMetrics.
 */
package com.evviren.nyarchives.data.contrarian.style

import com.evviren.nyarchives.utils.DisplayUtils
import com.evviren.nyarchives.utils.calculateColumnWithdAndPadding
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import kotlin.math.min

class ContrarianLayoutRules(layout: String) : KoinComponent {
    /**
     * How many grid columns the center column spans; the other columns each take one.
     */
    private var numberOfCenterColumns = 2
    var columnCount = 3
        private set
    private var padding = 20
    /**
     * Design width of the layout in dp; all scaling compares against it.
     */
    private var originalSize = 1448
    val layoutRule: ColumnLayout

    init {
        val display: DisplayUtils = get()
        // Padding is converted from dp to pixels once here; later steps only scale this pixel
        // value.
        padding = display.convertDpToPixels(padding.toFloat())
        layoutRule = ColumnLayout.fromLayout(layout)
        // Must run after layoutRule is set because it branches on it; it overwrites all three
        // defaults above.
        setupRules()
    }

    private fun setupRules() {
        when (layoutRule) {
            ColumnLayout.Column3 -> {
                columnCount = 3
                numberOfCenterColumns = 2
                originalSize = 1448
            }
            ColumnLayout.Column4 -> {
                columnCount = 5
                numberOfCenterColumns = 1
                originalSize = 1770
            }
            ColumnLayout.Column4Full -> {
                columnCount = 4
                numberOfCenterColumns = 1
                originalSize = 1440
            }
            ColumnLayout.Column3Full -> {
                columnCount = 3
                numberOfCenterColumns = 3
                originalSize = 1800
            }
            ColumnLayout.Column3Equal -> {
                columnCount = 3
                numberOfCenterColumns = 1
                originalSize = 1448
            }
        }
    }

    /**
     * The width is converted to dp and divided by the design width, so 724 dp on a 1448 layout
     * gives 0.5.
     */
    private fun calculateScale(width: Int): Float {
        val display: DisplayUtils = get()
        val widthInDp = display.convertPixelsToDp(width)
        return widthInDp.toFloat() / originalSize
    }

    fun calculate(width: Int): ContrarianMetrics {
        // Counts the center span as extra grid slots: Column3 gives 3 + 2 - 1 = 4 slots.
        val columns = columnCount + numberOfCenterColumns - 1
        val scale = calculateScale(width)
        val metrics = calculateColumnWithdAndPadding(width, columns, (padding * scale).toInt())
        val centerColumnWidth = metrics.columnWidth * numberOfCenterColumns
        // The span covers its columns plus the gaps between them, so two center columns include
        // one gap.
        val spacing = metrics.padding * (numberOfCenterColumns - 1)
        val centerWidth = centerColumnWidth + spacing
        return ContrarianMetrics(metrics.columnWidth, centerWidth, width - metrics.padding, metrics.columnWidth, metrics.padding, scale, columnCount, numberOfCenterColumns)
    }

    fun calculateForSingleColumn(column: NewsStyle.Column, width: Int): ContrarianMetrics {
        if (column == NewsStyle.Column.Center) {
            return centerMetricsForSingleColumn(column, width)
        }

        val display: DisplayUtils = get()
        val columns = (columnCount + (numberOfCenterColumns - 1))
        val singleColumnWidth = originalSize.toFloat() / columns
        // Compares the available pixels with one design column in pixels; Column3 gives 1448 / 4 =
        // 362 dp per column.
        val scale = width / display.convertDpToPixels(singleColumnWidth).toFloat()
        // Capped at 1 so that padding never grows beyond its design size on wide screens.
        val scaleToUse = min(1f, scale)
        val metrics = calculateColumnWithdAndPadding(width, 1, (padding * scaleToUse).toInt())
        // A lone column reports zero center width and counts of 1 and 0, and its full width loses
        // padding on both sides.
        return ContrarianMetrics(metrics.columnWidth, 0, width - (metrics.padding * 2), metrics.columnWidth, metrics.padding, scaleToUse, 1, 0)
    }

    fun centerMetricsForSingleColumn(column: NewsStyle.Column, width: Int): ContrarianMetrics {
        val display: DisplayUtils = get()
        val columns = (columnCount + (numberOfCenterColumns - 1))
        val singleColumnWidth = originalSize.toFloat() / columns
        val singleColumnPixelWidth = display.convertDpToPixels(singleColumnWidth)
        val scale = width / singleColumnPixelWidth.toFloat()
        val scaleToUse = min(1f, scale)

        // Drop center columns until they are at least as wide as the unscaled columns
        var i = numberOfCenterColumns
        // Ends at the latest when i reaches 1. For Column3Full it tries 3, then 2, then 1 center
        // columns, each against 360 dp per column.
        while (true) {
            val metrics = calculateColumnWithdAndPadding(width, i, (padding * scaleToUse).toInt())
            val centerColumnWidth = metrics.columnWidth * i
            val spacing = metrics.padding * (i - 1)
            val centerWidth = centerColumnWidth + spacing
            if (centerWidth >= (singleColumnPixelWidth * i) || i <= 1) {
                // The single and center widths are both the span width, and both counts are the
                // number of columns kept.
                return ContrarianMetrics(centerWidth, centerWidth, width - (metrics.padding * 2), metrics.columnWidth, metrics.padding, scaleToUse, i, i)
            }
            i -= 1
        }
    }

    enum class ColumnLayout(val layout: String) {
        Column3("column-3"), Column4("column-4"),
        Column3Full("column-3-full"), Column4Full("column-4-full"),
        Column3Equal("column-3-equal")
        ;

        companion object {
            /**
             * first throws when no entry matches; the catch turns any unknown layout name into
             * Column3.
             */
            fun fromLayout(layout: String): ColumnLayout {
                return try {
                    return values().first { it.layout == layout }
                } catch (e: Exception) {
                    Column3
                }
            }
        }
    }
}
