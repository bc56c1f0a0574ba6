/*
 * Holds one Top 40 chart row as Top40ChartModel parses it from the chart's JSON list.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts.top40

import com.evviren.nyarchives.ui.main.contrarian.pages.charts.ChartPosition

/**
 * Fields missing from the JSON take the defaults below, and trackId links a row to playlist
 * tracks.
 */
@Suppress("MemberVisibilityCanBePrivate")
data class Top40ChartPosition(override val title: String,
                              override val current: Int,
                              override val previous: Int? = null,
                              override val totalWeeks: Int = 0,
                              val pritatecId: String = "",
                              val trackId: String = "") : ChartPosition
