@file:JvmName("TimelineViewModelKt")

package com.evviren.nyarchives.ui.main.timeline

/**
 * The spacing in dp between days at a scale of 1.
 */
const val DEFAULT_DAY_SPACING = 3.0f
