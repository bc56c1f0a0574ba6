package com.evviren.nyarchives.ui.main.contrarian

/**
 * One column title of a page, as a page's columnTitles JSON holds it.
 */
data class PageTitle(val title: String, val highlighted: Boolean = false)
