/*
 * Shows a three-position quality selector knob whose labels are colored by the knob's resting
 * angle. rotateKnob() animates a view's rotation one 30-degree step at a time between -30, 0 and
 * 30. When that animation ends, updateAfterRotation() highlights the label for the new angle:
 * master at -30, CD at 0 and MP3 at 30.
 */
package com.evviren.nyarchives.ui.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evviren.nyarchives.R

class RoundKnob @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
  ConstraintLayout(context, attrs, defStyleAttr) {

  private var masterText: TextView?
  private var cdText: TextView?
  private var mp3Text: TextView?


  private var selectedColor = 0
  private var unselectedColor = 0

  private val rotationDelta: Float = 30f
  private val MASTER_POSITION: Float = -30f
  private var CD_POSITION: Float = 0f
  private val MP3_POSITION: Float = 30f

  private var knobRotating: Boolean = false

  private val KNOB_ANIMATION_DURATION: Long = 300
  /**
   * Kept as a field so the end listener reads the target of the latest animation.
   */
  private var nextPosition: Float = 0f

  init {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.selector_knob, this, true)
    // The inflated layout's first child must be a ViewGroup holding the three labels, or the cast
    // throws.
    val container = getChildAt(0) as ViewGroup
    masterText = container.findViewById(R.id.master_quality)
    cdText = container.findViewById(R.id.cd_quality)
    mp3Text = container.findViewById(R.id.mp3_quality)

    selectedColor = resources.getColor(R.color.selected_quality_text)
    unselectedColor = resources.getColor(R.color.unselected_quality_text)
  }

  private fun rotateKnob(selectedView: View?, isMovingUp: Boolean) {
    // A null view is treated as resting at 0, and the animator is then given no target.
    val currentRotation = selectedView?.rotation ?: 0f
    // The knob is already at an end stop, so a step beyond -30 or beyond 30 is ignored.
    if ((currentRotation == MASTER_POSITION && isMovingUp) ||
      (currentRotation == MP3_POSITION && !isMovingUp)) return


    // Moving up lowers the rotation: from 0 it goes to -30 (master), while moving down from 0 goes
    // to 30 (MP3).
    nextPosition = when (isMovingUp) {
      true -> currentRotation - rotationDelta
      false -> currentRotation + rotationDelta
    }

    val animation = ObjectAnimator.ofFloat(selectedView, "rotation", currentRotation, nextPosition)

    animation.duration = KNOB_ANIMATION_DURATION
    animation.addListener(object : Animator.AnimatorListener {
      override fun onAnimationEnd(p0: Animator?) {
        // Label colors change only once the rotation has finished.
        updateAfterRotation(nextPosition)
        knobRotating = false
      }

      override fun onAnimationCancel(p0: Animator?) {
      }

      override fun onAnimationRepeat(p0: Animator?) {
      }

      override fun onAnimationStart(p0: Animator?) {
        knobRotating = true
      }

    })

    animation.start()
  }

  fun updateAfterRotation(newPosition: Float) {
    // Exact float comparison matches because positions start at 0 and change only in steps of 30;
    // any other value leaves all three labels unselected.
    masterText?.setTextColor(if (newPosition == MASTER_POSITION) selectedColor else unselectedColor)
    cdText?.setTextColor(if (newPosition == CD_POSITION) selectedColor else unselectedColor)
    mp3Text?.setTextColor(if (newPosition == MP3_POSITION) selectedColor else unselectedColor)
  }
}
