package com.evviren.nyarchives.utils

/*
* Splits viewWidth into columnCount columns separated by padding (also at the
* leading and trailing edges unless ignoreEdges is set).
* If the remaining width is not evenly divisible by columnCount, the padding
* is adjusted: a remainder below basePadding / 2 is added to the padding,
* otherwise the padding becomes columnCount.
*/
fun calculateColumnWithdAndPadding(viewWidth: Int, columnCount: Int, basePadding: Int, ignoreEdges: Boolean = false): ColumnMetrics {
	// With edges there is one more gap than columns; without them, one fewer.
	val newPaddingColumnCount = if(ignoreEdges) columnCount-1 else columnCount+1
	// Throws ArithmeticException when columnCount is 0.
	val remainder = (viewWidth - (basePadding * newPaddingColumnCount)) % columnCount

	val padding = if(remainder > 0) {
		if (remainder < basePadding / 2)(basePadding + remainder) else {
			basePadding - (basePadding-columnCount)
		}

	} else basePadding

	// Example: width 1001, 3 columns, base 16, with edges: the remainder is 1, so padding is 17
	// and each column is 311.
	val columnWidth = (viewWidth - (padding * newPaddingColumnCount)) / columnCount

	return ColumnMetrics(columnCount, newPaddingColumnCount, columnWidth, padding)
}
