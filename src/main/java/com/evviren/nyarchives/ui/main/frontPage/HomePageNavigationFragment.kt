/*
 * Keeps the home page logo visible only while a HomePageFragment is on top. Pushing any other
 * fragment hides it, and popping back to a HomePageFragment clears the toolbar title and shows it
 * again.
 */
package com.evviren.nyarchives.ui.main.frontPage

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

/**
 * The Navigation Fragment that houses the home page.
 */
class HomePageNavigationFragment : SectionNavigationFragment() {
    override val layoutId = R.layout.home_navigation_fragment

    override fun push(fragment: Fragment) {
        super.push(fragment)
        if (fragment !is HomePageFragment) {
            (this.view?.findViewById<View>(R.id.logo_view) as? ImageView)?.visibility = View.GONE
        }
    }

    override fun pop() {
        super.pop()
        // Reads the top child after the parent pop; last() throws if no child fragments remain.
        val fragment = childFragmentManager.fragments.last()
        if (fragment is HomePageFragment) {
            this.toolbar.title = ""
            (this.view?.findViewById<View>(R.id.logo_view) as? ImageView)?.visibility = View.VISIBLE
        }
    }
}
