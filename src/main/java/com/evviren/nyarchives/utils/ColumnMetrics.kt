/*
 * Column layout result returned by calculateColumnWithdAndPadding, all in pixels-like units.
 */
package com.evviren.nyarchives.utils

data class ColumnMetrics(val columnCount: Int,
                         val paddingCount: Int,
                         val columnWidth: Int,
                         val padding: Int)
