/*
 * Moves the right curtain guideline on each frame of its animator, from a percent of 0.94 at the
 * start to 1.02 at the end.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.animation.ValueAnimator
import androidx.constraintlayout.widget.Guideline
import com.evviren.nyarchives.R

class RightCurtainUpdateListener(private val curtains : CurtainsAnimationRunnable) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator?) {

        val view = curtains.fragment.view
        // The guideline is found again on every frame, so a missing view or guideline leaves it
        // unchanged.
        val rightCurtain = view?.findViewById<Guideline>(R.id.right_curtain_guideline)
        rightCurtain?.setGuidelinePercent(animator?.animatedValue as Float)
    }
}
