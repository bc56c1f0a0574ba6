package com.evviren.nyarchives.ui.main.timeline

import java.util.Date

/**
 * Util for saving timeline location
 */

data class TimelineSaveState(
        val zoom: Float,
        val date: Date
)
