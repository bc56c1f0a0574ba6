/*
 * Makes the given view VISIBLE as its animation starts, so it shows for the whole animation.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class ShowAnimationStartListener(val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator?) {
        super.onAnimationStart(animation)
        view.visibility = View.VISIBLE
    }
}
