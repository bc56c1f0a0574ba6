/*
 * Click handler for a section's navigation icon: the menu icon posts a menu toggle on the default
 * event bus, and any other icon pops the fragment.
 */
package com.evviren.nyarchives.ui.main

import android.view.View
import com.evviren.nyarchives.R
import org.greenrobot.eventbus.EventBus

internal class SectionNavigationClickListener(private val fragment: SectionNavigationFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        if (fragment.navigationId == R.drawable.menu_icon) {
            EventBus.getDefault().post(MainFragment.ToggleMenu())
        } else {
            fragment.pop()
        }
    }
}
