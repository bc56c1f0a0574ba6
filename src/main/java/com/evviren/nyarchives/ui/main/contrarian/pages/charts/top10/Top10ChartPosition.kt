/*
 * One parsed Top 10 chart row; absent optional fields take defaults, and albumId ties it to album
 * playlists.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts.top10

import com.evviren.nyarchives.ui.main.contrarian.pages.charts.ChartPosition

data class Top10ChartPosition(override val title: String, override val current: Int, override val previous: Int? = null, override val totalWeeks: Int=0, val upc: String = "", val albumId: String = ""): ChartPosition
