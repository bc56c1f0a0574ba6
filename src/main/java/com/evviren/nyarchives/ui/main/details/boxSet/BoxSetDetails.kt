/*
 * Holds a box-set entry together with its list of timeline items.
 */
package com.evviren.nyarchives.ui.main.details.boxSet

import com.evviren.nyarchives.data.TimelineItem
import com.evviren.nyarchives.data.boxset.BoxSetEntry

data class BoxSetDetails(val boxSetEntry: BoxSetEntry, val albums: List<TimelineItem>)
