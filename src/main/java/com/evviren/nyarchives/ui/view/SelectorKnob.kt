/*
 * Turns the base knob into a three-position bitrate selector. Construction inflates the layout,
 * gives each BitrateMode a stop at a fixed angle and starts with every stop available. After that,
 * two refreshes keep the labels in step with the knob: updateStopUI enables labels from the first
 * available stop, and updateSelectionState highlights the label for currentMode.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.playback.BitrateMode

class SelectorKnob @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyleAttr: Int = 0) :
    Knob(context, attrs, defStyleAttr) {

    init {

        // The layout is inflated into this view itself with attachToRoot true, so every
        // findViewById below searches the knob's own children.
        val vi = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        vi.inflate(R.layout.selector_knob, this, true)

        // Each mode gets a fixed angle: MP3 at 21, CD at 0 and HIRES at -21. This puts CD in the
        // middle, with the other two 21 apart on either side. The list follows the reverse of the
        // enum's declaration order.
        val newStops = BitrateMode.values().reversed().map {
            when (it) {
                BitrateMode.MP3 -> {
                    KnobStop(21f, it)
                }
                BitrateMode.CD -> {
                    KnobStop(0f, it)
                }
                BitrateMode.HIRES -> {
                    KnobStop(-21f, it)
                }
            }
        }
        this.stops = newStops
        this.availableStops = stops
        // Must come after the availableStops assignment, because updateStopUI reads that list to
        // decide which labels are enabled.
        updateStopUI()
        updateSelectionState()
    }

    override fun getPointer(): ImageView = findViewById(R.id.knob_pointer)

    override fun filterAvailableModes(availableModes: List<BitrateMode>) {
        super.filterAvailableModes(availableModes)
        // Runs after the base implementation so the labels and marker reflect whatever
        // availableStops holds once it returns.
        updateStopUI()
    }

    private fun updateStopUI() {
        // Only the first available stop is read, and its mode decides which labels stay enabled.
        // For example, a list starting with CD disables only master_text, while one starting with
        // MP3 leaves just mp3_text enabled.
        val firstStop = availableStops.firstOrNull()
        if (firstStop != null) {
            // A knob dimmed while no stop was available shows and takes taps again.
            findViewById<ImageView>(R.id.settings_marker).alpha = 1f
            getPointer().isClickable = true

            when (firstStop.mode) {
                BitrateMode.CD -> {

                    findViewById<TextView>(R.id.master_text).isEnabled = false
                    findViewById<TextView>(R.id.cd_text).isEnabled = true
                    findViewById<TextView>(R.id.mp3_text).isEnabled = true
                    findViewById<ImageView>(R.id.settings_marker)
                        .setImageResource(R.drawable.expanded_player_quality_meter_hires_disabled)
                }
                BitrateMode.HIRES -> {
                    findViewById<TextView>(R.id.master_text).isEnabled = true
                    findViewById<TextView>(R.id.cd_text).isEnabled = true
                    findViewById<TextView>(R.id.mp3_text).isEnabled = true
                    findViewById<ImageView>(R.id.settings_marker)
                        .setImageResource(R.drawable.expaned_player_quality_meter_hires_enabled)
                }
                BitrateMode.MP3 -> {
                    findViewById<TextView>(R.id.master_text).isEnabled = false
                    findViewById<TextView>(R.id.cd_text).isEnabled = false
                    findViewById<TextView>(R.id.mp3_text).isEnabled = true

                    findViewById<ImageView>(R.id.settings_marker)
                        .setImageResource(R.drawable.expanded_player_mid_and_hi_res_disabled)
                }
            }
        } else {
            findViewById<TextView>(R.id.master_text).isEnabled = false
            findViewById<TextView>(R.id.cd_text).isEnabled = false
            findViewById<TextView>(R.id.mp3_text).isEnabled = false
            findViewById<ImageView>(R.id.settings_marker)
                .setImageResource(R.drawable.expaned_player_quality_meter_hires_enabled)
            findViewById<ImageView>(R.id.settings_marker).alpha = 0.25f
            findViewById<SelectorKnob>(R.id.quality_knob).isClickable = false
        }
    }

    /**
     * Marks exactly one label as selected, the one matching currentMode, and clears the other two.
     */
    override fun updateSelectionState() {
        when (currentMode) {

            BitrateMode.CD -> {
                findViewById<TextView>(R.id.master_text).isSelected = false
                findViewById<TextView>(R.id.cd_text).isSelected = true
                findViewById<TextView>(R.id.mp3_text).isSelected = false
            }
            BitrateMode.HIRES -> {
                findViewById<TextView>(R.id.master_text).isSelected = true
                findViewById<TextView>(R.id.cd_text).isSelected = false
                findViewById<TextView>(R.id.mp3_text).isSelected = false
            }

            BitrateMode.MP3 -> {
                findViewById<TextView>(R.id.master_text).isSelected = false
                findViewById<TextView>(R.id.cd_text).isSelected = false
                findViewById<TextView>(R.id.mp3_text).isSelected = true
            }
        }
    }
}
