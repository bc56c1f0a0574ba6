/*
 * Sets the title image's alpha to each frame's value, taking it from fully opaque (1.0) to
 * transparent (0.0).
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.animation.ValueAnimator
import android.widget.ImageView
import com.evviren.nyarchives.R

class TitleOpacityUpdateListener(private val curtains : CurtainsAnimationRunnable) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator?) {
        val view = curtains.fragment.view
        // The image is found again on every frame, so a missing view leaves its alpha unchanged.
        val titleHolder = view?.findViewById<ImageView>(R.id.title_holder_image)
        titleHolder?.alpha = animator?.animatedValue as Float
    }
}
