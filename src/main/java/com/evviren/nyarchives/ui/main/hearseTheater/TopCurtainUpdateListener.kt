/*
 * Raises the top curtain guideline on each frame of its animator, from a percent of 0.26 at the
 * start to 0.14 at the end.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.animation.ValueAnimator
import androidx.constraintlayout.widget.Guideline
import com.evviren.nyarchives.R

class TopCurtainUpdateListener(private val curtains : CurtainsAnimationRunnable) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator?) {

        val view = curtains.fragment.view
        // The guideline is found again on every frame, so a missing view or guideline leaves it
        // unchanged.
        val topCurtain = view?.findViewById<Guideline>(R.id.curtain_top_guideline)
        topCurtain?.setGuidelinePercent(animator?.animatedValue as Float)
    }
}
