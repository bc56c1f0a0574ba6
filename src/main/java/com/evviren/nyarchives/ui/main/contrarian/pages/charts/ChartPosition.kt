/*
 * One chart entry; the row shows a null previous as "--".
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts

interface ChartPosition {
    val title: String
    val current: Int
    val previous: Int?
    val totalWeeks: Int
}
