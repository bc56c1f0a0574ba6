package com.evviren.nyarchives.ui.view

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evviren.nyarchives.playback.BitrateMode

/*
 * abstract class for our knob.  To allow for two different knobs to exist, the one one the player
 * (bottom) and setting pagers (top) will use the same business loginc.  Because the list of knob
 * settings might be different the list of knob settings must be supplied.  Not all knob settings
 * are avaialble to user all the time so we must filter given the knobs.  The knobs images
 * are also different (some have more settings than others so their positions must be adjusted.
*/
abstract class Knob @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    // we must supply a list of stops for the knob.  This will change depending on which
    // screens this is going to.  Luckily the list is static.  Since the availiable
    // stops might change from the list we define the available stops.  We need
    // to go ahead and give this a value so we don't have to deal with
    // lateinit checks for null.  it also avoid actual null checks in the code.
    var stops = listOf<KnobStop>()
    var availableStops = listOf<KnobStop>()

    // the stop we are currently at.  Note sure why we cannot change this from the external
    // so we do not contorl it.
    var currentMode: BitrateMode = BitrateMode.CD
        /**
         * The handler fires only when the mode actually changes, but the selection state is
         * refreshed on every assignment.
         */
        private set(it) {

            // only act if the value changes
            if (field != it) {

                // set the value in side the knob
                field = it

                // we must call the user that things have changed!
                onCurrentModeChangedHandler?.invoke(it)
            }
            // the selection state must be udpated as well as the value stored in the state
            updateSelectionState()
        }

    // so we know we are going up or down the stops of the knob.  This is for when we test.
    // Once we know our directio we will make sure it will not run off the end of the
    // list.  This is based on the assumption the radius of the rotation is less than 90 DIGREES.
    // If it gets any highter it would pass several stops!
    private var goingUp = false

    abstract fun updateSelectionState()

    // event users can attach to that lets them know when the current mode has changed
    // the changing mode might not be something settable from the gui (such when the user
    // wins the lottery and goes to a CDQuality mode).
    var onCurrentModeChangedHandler: ((BitrateMode) -> Unit)? = null

    // for the subclases we have to ask for the pointer knob.  This makes sure we make sure
    // that onClick pointer works for everyone.
    abstract fun getPointer(): ImageView?

    override fun onFinishInflate() {

        super.onFinishInflate()

        // A tap on the pointer moves exactly one stop. The knob never rotates by dragging.
        getPointer()?.setOnClickListener {
            rotateToStop(calculateNextStop())
        }
    }

    // normal another view will hide this view if it is not clickable.
    // now we make sure our underlying views has the same clickability.
    // note there are no actions defined on the knbos.   You have
    // to attack the underlying ImageView object.  Since we only have one
    // panal of knobs clicking on the first knob will move to the next stop
    // we will NOT move by rotating the knob.  This is because I could not
    // get the raius of the circle right to do other than a less that 90 size
    // stop size.  Conciuedly I don't need it to make me happy so I picked this
    // easy way out.
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        // The pointer gets the same clickability as the knob, because clicks are handled only by
        // the pointer.
        getPointer()?.isClickable = clickable
    }

    // Given the list of available knob stops and the current knob stop
    // calculate the next stop to move too.  Since a knob can only be filtered,
    // that is there may be a top or a bottom knob, we do not have to worry
    // about the index not being visible.
    private fun calculateNextStop(): KnobStop {

        // get the index of the current mode that is in the list of our available stops
        val index = availableStops.indexOfFirst { it.mode == currentMode }

        // availableStops must not be empty. If it is, both branches index into an empty list.
        if (index != -1) {
            // Now, this code assumes that the radius of the rotation is less then 360
            // if it was bigger than 360 than it would overflow the rotation construct

            // if we are at the top stop, move down
            if (index == 0) {
                // The knob sweeps back and forth. It turns around at either end, so with stops A,
                // B, C it goes A→B→C→B→A. With a single available stop, index 0 is also the last
                // index, so the knob stays at that stop.
                goingUp = false
            } else if (index == availableStops.lastIndex) {
                goingUp = true
            }

            // now that we know what direction we are going
            // use the direction index to obtain the stop
            // we use to go to.
            val directionIndex = if (goingUp) index - 1 else index + 1
            return availableStops[directionIndex.coerceIn(0, availableStops.lastIndex)]

        } else {
            // we didn't find the current mode in the list of availiable modes,
            // just go to the first
            return availableStops[0]
        }
    }

    /**
     * Nothing happens if the mode has no available stop. currentMode is only set when the rotation
     * ends, even when it is not animated.
     */
    fun setCurrentMode(mode: BitrateMode, animated: Boolean = true) {
        if (mode != currentMode) {
            availableStops.find { it.mode == mode }?.let {
                rotateToStop(it, animated)
            }
        } else {
            updateSelectionState()
        }
    }

    open fun filterAvailableModes(availableModes: List<BitrateMode>) {
        // Stops keep the order of stops, whatever the order of availableModes.
        availableStops = stops.filter { stop -> availableModes.any { it == stop.mode } }
    }



    /*
     * this rotates the pointer ImageView to the angle of the stop after which
     * it calls the updateSeleciton of SelectionState so that the selection state
     * can change based on which stop we are on.
     */
    private fun rotateToStop(stop: KnobStop, animated: Boolean = true) {
        getPointer()?.apply {
            // Without animation the duration is 0, so the end callback still sets currentMode.
            val duration = (if (animated) 300 else 0).toLong()
            animate().rotation(stop.stop).setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    currentMode = stop.mode
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}

            }).setDuration(duration)
        }
    }
}
