/*
 * Navigation fragment for the theater section. It inflates hearse_theater_navigator, hides the
 * toolbar without animation at creation in landscape, hides the background image when search
 * button actions are set, and shows it again on pop.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.extensions.isLandscape
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

class HearseTheaterNavigator : SectionNavigationFragment() {
    override val layoutId = R.layout.hearse_theater_navigator

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isLandscape()) setToolbarVisible(visible = false, animate = false)
    }

    fun toggleToolbar() {
        // Shows the toolbar when its y is not 0 and hides it when y is 0, animating either way.
        setToolbarVisible(toolbar.y != 0f, true)
    }

    override fun pop() {
        showBackGround(show = true)
        super.pop()
    }

    override fun setSearchButtonActions(view: View) {
        showBackGround(show = false)
        super.setSearchButtonActions(view)
    }

    private fun showBackGround(show: Boolean) {
        val backgroundImageView by lazy {
            view?.findViewById<ImageView>(R.id.background_image_ht)
        }
        // The ?. chain does nothing when the fragment has no view or the image is not found.
        backgroundImageView?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
