/*
 * Knob for the default streaming quality. It uses the gold center pointer and marks exactly one of
 * three labels as selected to match currentMode.
 */
package com.evviren.nyarchives.ui.main.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.BitrateMode

class DefaultStreamingSettingsKnob @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AudioSettingsKnob(context, attrs, defStyleAttr) {


    /**
     * Looks up the gold pointer among this view's descendants and yields null if the inflated
     * layout lacks that id.
     */
    override fun getPointer(): ImageView? {
        return findViewById(R.id.center_knob_gold)
    }

    /**
     * Every branch sets all three labels, so the label chosen earlier is cleared when the mode
     * changes. Each call repeats the three lookups. For example, CD marks only the CD label and
     * unselects high-res and low-res.
     */
    override fun updateSelectionState() {
        when (this.currentMode) {
            BitrateMode.HIRES -> {
                findViewById<TextView>(R.id.default_streaming_high_res_label).isSelected = true
                findViewById<TextView>(R.id.default_streaming_cd_label).isSelected = false
                findViewById<TextView>(R.id.default_streaming_low_res_label).isSelected = false
            }
            BitrateMode.CD -> {
                findViewById<TextView>(R.id.default_streaming_high_res_label).isSelected = false
                findViewById<TextView>(R.id.default_streaming_cd_label).isSelected = true
                findViewById<TextView>(R.id.default_streaming_low_res_label).isSelected = false
            }

            BitrateMode.MP3 -> {
                findViewById<TextView>(R.id.default_streaming_high_res_label).isSelected = false
                findViewById<TextView>(R.id.default_streaming_cd_label).isSelected = false
                findViewById<TextView>(R.id.default_streaming_low_res_label).isSelected = true

            }
        }
    }
}
