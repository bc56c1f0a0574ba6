/*
 * Reports the current display size in density-independent pixels for an activity, reading fresh
 * metrics on every property access. Each dimension is the raw pixel count divided by the
 * resources' density, so 1080 pixels at density 3 gives 360.
 */
package com.evviren.nyarchives.utils

import android.app.Activity
import android.util.DisplayMetrics

class Screen (private val activity: Activity){

    val width : Float
    get() {return getScreenDimension(this.activity).widthPixels/getScreenDensity(this.activity)}
    val height : Float
    get() {return getScreenDimension(this.activity).heightPixels/getScreenDensity(this.activity)}

    private fun getScreenDimension(activity: Activity): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }

    private fun getScreenDensity(activity: Activity): Float{
        return activity.resources.displayMetrics.density
    }
}
