package com.evviren.nyarchives.ui.main.contrarian.pages.charts

/**
 * Argument key for the top-10 flag; writer and reader must use this string.
 */
private const val ARG_IS_TOP10 = "isTop10"
