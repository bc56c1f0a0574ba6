/*
 * Carries the pixel widths, spacing, scale and column counts that ContrarianLayoutRules produces.
 */
package com.evviren.nyarchives.data.contrarian.style

data class ContrarianMetrics(
        val singeColumnWidth: Int,
        val centerColumnWidth: Int,
        val fullWidth: Int,
        val innerWidth: Int,
        val spacing: Int,
        val scale: Float,
        val columnCount: Int,
        val centerColumnCount: Int
)
