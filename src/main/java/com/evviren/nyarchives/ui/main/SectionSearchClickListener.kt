/*
 * Click listener that passes its stored anchor view, not the clicked view, to the fragment's
 * search-button actions.
 */
package com.evviren.nyarchives.ui.main

import android.view.View

internal class SectionSearchClickListener(
    private val fragment: SectionNavigationFragment,
    private val anchorView: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.setSearchButtonActions(anchorView)
    }
}
