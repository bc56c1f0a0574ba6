/*
 * Holds a start and end pair whose fields can both be reassigned after construction.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

data class ColumnLineInfo(var start: Int, var end: Int)
