/*
 * Forwards taps on the play, buy and view-more children to optional callbacks. Listeners are wired
 * in onAttachedToWindow, so the children must be inflated by then; a missing child is skipped, and
 * a callback left null makes its tap do nothing.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.evviren.nyarchives.R

class ButtonInfoView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    var onPlay: (() -> Unit)? = null
    var onBuy: (() -> Unit)? = null
    var onViewMore: (() -> Unit)? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        findViewById<View>(R.id.details_play_button)?.setOnClickListener {
            onPlay?.invoke()
        }

        findViewById<View>(R.id.details_buy_button)?.setOnClickListener {
            onBuy?.invoke()
        }

        findViewById<View>(R.id.details_more_button)?.setOnClickListener {
            onViewMore?.invoke()
        }
    }
}
