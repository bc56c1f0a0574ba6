package com.evviren.nyarchives.ui

import android.content.Context

import androidx.appcompat.widget.Toolbar

/** Allows fragments to customize their toolbar.
 * Go checkout [ToolbarStyle] for all the customizable
 * styles!
 *
 * This function may be called multiple times
 * during setup for the same fragment, even if reused
 * from showing multiple times!
 *
 * For tab-holder fragments, see [NYStyledToolbar]
 */
interface NYCustomizeToolbarFragment {
    /**
     * Calls can repeat, so set every toolbar property each time rather than toggling or adding to
     * it.
     */
    fun customizeToolbar(toolbar: Toolbar, context: Context)
}
