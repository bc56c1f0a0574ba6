package com.evviren.nyarchives.ui.view

import com.evviren.nyarchives.playback.BitrateMode

/*
there is a list of stops that each knob can be at the give degrees of angle.
*/
data class KnobStop(val stop: Float, val mode: BitrateMode)
