package com.evviren.nyarchives.ui.main.contrarian

import androidx.recyclerview.widget.LinearSnapHelper

/**
 * The snap helper of the app's horizontal lists: a LinearSnapHelper whose snap view and target
 * position subclasses may override.
 */
open class MyLinearSnapHelper : LinearSnapHelper()
