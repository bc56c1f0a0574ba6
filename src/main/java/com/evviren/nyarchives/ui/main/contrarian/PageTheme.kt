package com.evviren.nyarchives.ui.main.contrarian

/**
 * The paper's look: the background tile's asset (null for the bundled tile) and dark mode.
 */
data class PageTheme(val assetId: String?, val darkMode: Boolean)
