/*
 * Draws the icon inside a PlayerImageButton and sizes it from the parent's width. Each setState
 * call chooses the normal or expanded drawable, starts or stops the spin animation, shows or hides
 * the icon, and replaces its layout params with a square centred in the parent. Buffering shrinks
 * the square so the spinner fits inside the button background.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageButton

import com.evviren.nyarchives.R

import kotlin.math.roundToInt

class PlayerImageButtonImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {
    /**
     * The ratio of these two integer resources scales the spinner on non-expanded buttons.
     */
    private val sampleBackgroundSize =
        context.resources.getInteger(R.integer.player_image_button_sample_background_size)
    private val sampleInnerPauseImageSize =
        context.resources.getInteger(R.integer.player_image_button_sample_inner_pause_image_size)

    fun setState(state: PlayerImageButton.States) {
        // The parent must already have layout params with an explicit width, because the icon
        // square is built from that width.
        var size = (parent as View).layoutParams.width
        val useExpandedImage =
            (size > resources.getDimension(R.dimen.play_button_size_for_non_expanded_image).roundToInt())
        setImageResource(state.getResourceId(useExpandedImage))
        if (state.spin) {
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.infinate_spin))
        } else {
            clearAnimation()
        }
        if (state == PlayerImageButton.States.Clear) {
            this.visibility = View.GONE
        } else {
            this.visibility = View.VISIBLE
        }

        if (state == PlayerImageButton.States.Buffering) {
            if (!useExpandedImage) {
                // Multiplication runs before integer division. Example: width 120 with a ratio of
                // 60 to 100 gives 7200 / 100 = 72 pixels.
                size = size * sampleInnerPauseImageSize / sampleBackgroundSize
            } else {
                // Expanded buttons subtract a fixed offset, truncated to whole pixels, instead of
                // scaling.
                size -= resources.getDimension(R.dimen.play_button_inner_image_offset_expanded)
                    .toInt()
            }
        }

        val layoutParams = RelativeLayout.LayoutParams(size, size)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        setLayoutParams(layoutParams)
    }
}
