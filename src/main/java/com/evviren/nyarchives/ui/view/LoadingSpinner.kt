/*
 * An ImageView that shows the red spinner drawable and keeps it turning with a repeating
 * animation. Inflation sets the image and starts the spin, and every visibility change starts or
 * clears the animation again.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.evviren.nyarchives.R

/*
 * loading spinner.  Spins while it is visible.
 */
class LoadingSpinner : ImageView {

    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Runs only for views inflated from layout XML. A spinner built in code gets no image and
     * spins only after setVisibility(VISIBLE).
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // sets the background (the square border) to transparent.
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(R.drawable.ic_red_spinner_v2)

        startAnimation()
    }

    private fun startAnimation() {
        clearAnimation() // stop any old ones
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.infinate_spin))
    }

    private fun endAnimation() {
        clearAnimation()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Both INVISIBLE and GONE stop the animation.
        if (visibility == View.VISIBLE) {
            startAnimation()
        } else {
            endAnimation()
        }
    }

}
