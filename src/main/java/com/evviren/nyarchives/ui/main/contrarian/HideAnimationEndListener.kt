/*
 * Hides the given view by setting it GONE when the animation it listens to ends, so it stops
 * taking layout space.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HideAnimationEndListener(val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        view.visibility = View.GONE
    }
}
