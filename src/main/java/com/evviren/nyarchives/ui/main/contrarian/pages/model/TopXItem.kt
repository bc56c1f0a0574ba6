/*
 * Immutable value holding one numbered entry with its title and two display strings.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.model

data class TopXItem(
    val number: Int,
    val title: String,
    val yesterday: String,
    val totalWeeks: String
)
