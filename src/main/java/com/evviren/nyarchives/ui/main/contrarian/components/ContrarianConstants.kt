package com.evviren.nyarchives.ui.main.contrarian.components

/**
 * Shared sizes; ComponentSpacing is the dp gap that ContrarianComponent.layout leaves after each
 * child.
 */
val DefaultDividerWidth: Int = 150
val FullDividerWidth: Int = -1
val MaximumRuleHeight = 1.0
val MinimumRuleHeight = 0.25
val ComponentSpacing = 10f
