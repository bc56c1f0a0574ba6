/*
 * Plays the curtain-opening animation: three animators slide the right, left and top curtain
 * guidelines outward while, on newer devices, a fourth fades out the title image. All of them
 * start together and last 1000 ms, so they run in parallel, and each listener looks up its view
 * again on every frame. The view model's animateCurtainsOnce flag is set as soon as the animators
 * are started, without waiting for them to end.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.animation.ValueAnimator
import android.os.Build

class CurtainsAnimationRunnable(val fragment: HearseTheaterFragment) : Runnable {

    override fun run() {

        // Right Curtain animation
        val rightCurtainAnim = ValueAnimator.ofFloat(0.94f, 1.02f)
        // The range ends at 1.02, beyond 1.0, so the right guideline finishes just past the
        // parent's edge.
        rightCurtainAnim.addUpdateListener(RightCurtainUpdateListener(this))
        rightCurtainAnim.duration = 1000
        rightCurtainAnim.start()

        // Left Curtain animation
        val leftCurtainAnim = ValueAnimator.ofFloat(0.06f, -0.04f)
        // The range moves from 0.06 to -0.04, so the left guideline ends just past the opposite
        // edge.
        leftCurtainAnim.addUpdateListener(LeftCurtainUpdateListener(this))
        leftCurtainAnim.duration = 1000
        leftCurtainAnim.start()

        // Top Curtain animation
        val topCurtainAnim = ValueAnimator.ofFloat(0.26f, 0.14f)
        topCurtainAnim.addUpdateListener(TopCurtainUpdateListener(this))
        topCurtainAnim.duration = 1000
        topCurtainAnim.start()

        // Title Holder opacity animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The title fade runs only on API 26 (O) and above; older devices skip it.
            val opacityAnim = ValueAnimator.ofFloat(1.0f, 0.0f)
            opacityAnim.addUpdateListener(TitleOpacityUpdateListener(this))
            opacityAnim.duration = 1000
            opacityAnim.start()
        }

        // Update viewModel
        fragment.viewModel.animateCurtainsOnce = true
    }
}
