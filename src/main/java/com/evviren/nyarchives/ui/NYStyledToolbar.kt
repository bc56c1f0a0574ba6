package com.evviren.nyarchives.ui

/** Allows ToolbarFragments to customize the toolbar
 * based on current fragment.
 *
 * Have a function that implements this typically
 * be created for each ToolbarStyle needed, and
 * have toolbarStyle be set from the repeat showing
 * viewPager of the fragment that is responsible. Then
 * just return the appropriate toolbarStyle. As calls
 * can be repetitive during setup, pagers may call
 * [toolbarStyle] multiple times for the same fragment.
 *
 * For non-tab fragments, use [NYCustomizeToolbarFragment]
 */
interface NYStyledToolbar {
    /**
     * May be read many times for one fragment, so it should return the same value without side
     * effects.
     */
    val toolbarStyle: ToolbarStyle
}
