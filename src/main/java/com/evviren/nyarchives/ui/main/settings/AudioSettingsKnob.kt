/*
 * Base knob that gives each BitrateMode a rotation stop; subclasses supply the pointer image and
 * the label highlighting.
 */
package com.evviren.nyarchives.ui.main.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import com.evviren.nyarchives.playback.BitrateMode
import com.evviren.nyarchives.ui.view.Knob
import com.evviren.nyarchives.ui.view.KnobStop

open class AudioSettingsKnob @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Knob(context, attrs, defStyleAttr) {
    /**
     * Returns null here; subclasses return their own pointer view.
     */
    override fun getPointer(): ImageView? {
        //LET's override in subclass
        return null
    }

    override fun updateSelectionState() {
//        LET's override in subclass
    }

    /**
     * Modes are mapped in reverse declaration order: HIRES at -38 degrees, CD at 0, MP3 at 38. All
     * stops are made available. The when must stay exhaustive, so a new BitrateMode needs a branch
     * here.
     */
    init {
        stops = BitrateMode.values().reversedArray().map { mode ->
            val rotationDegree = when (mode) {
                BitrateMode.HIRES -> {
                    -38f
                }
                BitrateMode.CD -> {
                    0f
                }
                BitrateMode.MP3 -> {
                    38f
                }
            }
            KnobStop(rotationDegree, mode)
        }
        availableStops = stops
    }
}
