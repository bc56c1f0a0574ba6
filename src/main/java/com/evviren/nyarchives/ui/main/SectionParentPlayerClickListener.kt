/*
 * Shows the player with animation only when the section's parent is a MainFragment; otherwise the
 * click does nothing.
 */
package com.evviren.nyarchives.ui.main

import android.view.View

internal class SectionParentPlayerClickListener(private val fragment: SectionNavigationFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        (fragment.parentFragment as? MainFragment)?.showPlayerAnimated()
    }
}
