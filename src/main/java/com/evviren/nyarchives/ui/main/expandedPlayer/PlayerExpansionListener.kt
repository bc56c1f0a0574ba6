/*
 * Callback for code that must react when the player expands.
 */
package com.evviren.nyarchives.ui.main.expandedPlayer

interface PlayerExpansionListener {
    fun onPlayerExpansion()
}
