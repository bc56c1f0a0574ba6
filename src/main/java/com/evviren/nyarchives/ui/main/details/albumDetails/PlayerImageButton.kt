/*
 * Wraps a PlayerImageButtonImage in a relative layout, remembers which playback state it shows and
 * dims itself while disabled. setState stores the state and passes it to the inner image, which
 * uses the States enum to choose a drawable and whether to spin. A width greater than the
 * non-expanded button size switches both the background and the state images to their expanded
 * variants.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.evviren.nyarchives.R

import kotlin.math.roundToInt

open class PlayerImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * spin marks states whose image rotates continuously; Clear has no image (resource 0) and
     * hides the button.
     */
    enum class States(var spin: Boolean) {
        Play(false) {
            override fun getResourceId(useExpandedImages: Boolean) =
                if (useExpandedImages) R.drawable.expanded_pause else R.drawable.pause_button
        },
        Pause(false) {
            override fun getResourceId(useExpandedImages: Boolean) =
                if (useExpandedImages) R.drawable.expanded_play else R.drawable.player_button
        },
        Buffering(true) {
            override fun getResourceId(useExpandedImages: Boolean) = R.drawable.ic_red_spinner_v2
        },
        Clear(false) {
            override fun getResourceId(useExpandedImages: Boolean) = 0
        };

        abstract fun getResourceId(useExpandedImages: Boolean): Int
    }

    var currentState = States.Clear
        private set

    override fun onFinishInflate() {
        super.onFinishInflate()
        // layoutParams must exist when inflation ends. MATCH_PARENT and WRAP_CONTENT widths are
        // negative, so only an explicit width above the rounded threshold picks the expanded
        // background.
        if (layoutParams.width > resources.getDimension(R.dimen.play_button_size_for_non_expanded_image).roundToInt()) {
            findViewById<ImageView>(R.id.player_button_background).setImageResource(R.drawable.expanded_empty)
        }
    }

    fun setState(state: States) {
        // Repeated states return early, so the spin animation is not restarted on every playback
        // update.
        if (currentState == state) {
            return
        }
        currentState = state
        findViewById<PlayerImageButtonImage>(R.id.player_button_image).setState(state)
        if (state == States.Clear) {
            this.visibility = View.GONE
        } else {
            this.visibility = View.VISIBLE
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (!enabled) {
            // Disabled buttons are drawn at 40% opacity.
            alpha = 0.4.toFloat()
        } else if (enabled) {
            alpha = 1.toFloat()
        }
    }
}
