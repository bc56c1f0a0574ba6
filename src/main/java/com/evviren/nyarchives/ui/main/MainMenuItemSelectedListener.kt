/*
 * Drawer menu listener that shows the screen matching the chosen item's id, closes the drawers and
 * reports the item's title to analytics.
 */
package com.evviren.nyarchives.ui.main

import android.view.MenuItem
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.evviren.nyarchives.analytics.Analytics

internal class MainMenuItemSelectedListener(
    private val fragment: MainFragment,
    private val drawers: DrawerLayout
) : NavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        fragment.displayScreen(menuItem.itemId)

        // Close the menu
        drawers.closeDrawers()
        Analytics.reportItemClicked("main menu", menuItem.title.toString())

        // Returning true tells the navigation view to show this item as the selected one.
        return true
    }
}
