/*
 * Hosts the timeline section's navigation stack and manages its toolbar in landscape. When the
 * timeline is the root in landscape, onViewCreated hides the toolbar, and toolbarVisibileAtRoot
 * remembers that hidden state, which onLandscapeReveal can also change. push brings the toolbar
 * back, animated, before anything is pushed on top of a timeline whose toolbar is hidden.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.evviren.nyarchives.R
import com.evviren.nyarchives.extensions.isLandscape
import com.evviren.nyarchives.extensions.mediumString
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

import java.util.Date

class TimelineNavigationFragment : SectionNavigationFragment() {
    private var toolbarVisibileAtRoot = true

    /**
     * Writes the date in its medium format into the toolbar text, doing nothing if this layout has
     * no such view.
     */
    fun updateTitleBarDate(date: Date) {
        if (requireView().findViewById<TextView?>(R.id.toolbar_text) != null) {
            requireView().findViewById<TextView>(R.id.toolbar_text).text = date.mediumString()
        }
    }

    fun onLandscapeReveal(showToolbar: Boolean, animated: Boolean) {
        setToolbarVisible(showToolbar, animated)
        toolbarVisibileAtRoot = showToolbar
    }

    override fun push(fragment: Fragment) {
        val lastFragment = childFragmentManager.fragments.lastOrNull()
        // The check runs before super.push, so the last child fragment is still the one being
        // covered.
        if (lastFragment is TimelineFragment && isLandscape() && !toolbarVisibileAtRoot) {
            setToolbarVisible(true, true)
        }

        super.push(fragment)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The last child fragment is the top of the stack; hiding without animation sets the first
        // state before it is ever seen.
        val lastFragment = childFragmentManager.fragments.lastOrNull()
        val timelineFragment = lastFragment as? TimelineFragment

        // Initial state of toolbar if root being the timeline
        if (isLandscape() && timelineFragment != null) {
            setToolbarVisible(false, false)
            toolbarVisibileAtRoot = false
        }
    }
}
