/*
 * Knob for cellular streaming quality. It uses the black center pointer and, for each mode,
 * selects a quality label together with its data-use label.
 */
package com.evviren.nyarchives.ui.main.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.BitrateMode

class MobileStreamingSettingsKnob @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AudioSettingsKnob(context, attrs, defStyleAttr) {


    /**
     * Looks up the black pointer among this view's descendants and yields null if the layout lacks
     * that id.
     */
    override fun getPointer(): ImageView? {
        return findViewById(R.id.center_knob_black)
    }

    /**
     * Each mode selects one pair of labels. HIRES selects high-res and max-data, CD selects CD and
     * moderate-data, and MP3 selects low-res and min-data. The other four labels are set
     * unselected, so a pair chosen earlier never stays lit. All six labels are looked up again on
     * every call.
     */
    override fun updateSelectionState() {
        when (this.currentMode) {
            BitrateMode.HIRES -> {
                findViewById<TextView>(R.id.cellular_high_res_label).isSelected = true
                findViewById<TextView>(R.id.cellular_max_data_label).isSelected = true

                findViewById<TextView>(R.id.cellular_cd_label).isSelected = false
                findViewById<TextView>(R.id.cellular_moderate_data_label).isSelected = false

                findViewById<TextView>(R.id.cellular_low_res_label).isSelected = false
                findViewById<TextView>(R.id.cellular_min_data_label).isSelected = false

            }
            BitrateMode.CD -> {
                findViewById<TextView>(R.id.cellular_high_res_label).isSelected = false
                findViewById<TextView>(R.id.cellular_max_data_label).isSelected = false

                findViewById<TextView>(R.id.cellular_cd_label).isSelected = true
                findViewById<TextView>(R.id.cellular_moderate_data_label).isSelected = true

                findViewById<TextView>(R.id.cellular_low_res_label).isSelected = false
                findViewById<TextView>(R.id.cellular_min_data_label).isSelected = false

            }

            BitrateMode.MP3 -> {
                findViewById<TextView>(R.id.cellular_high_res_label).isSelected = false
                findViewById<TextView>(R.id.cellular_max_data_label).isSelected = false

                findViewById<TextView>(R.id.cellular_cd_label).isSelected = false
                findViewById<TextView>(R.id.cellular_moderate_data_label).isSelected = false


                findViewById<TextView>(R.id.cellular_low_res_label).isSelected = true
                findViewById<TextView>(R.id.cellular_min_data_label).isSelected = true
            }
        }
    }
}
