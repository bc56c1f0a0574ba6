/*
 * Converts between pixels and density-independent pixels using display metrics read once from the
 * window manager, and sets an activity's requested orientation. Callers share one lazily created
 * instance through Instance, so every later call reuses the metrics captured when that first
 * instance was built.
 */
package com.evviren.nyarchives.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import java.lang.ref.WeakReference
import kotlin.math.max

class DisplayUtils(context: Context){

    companion object{

        private var displayUtils : DisplayUtils?=null

        /**
         * Synchronized so that concurrent first calls build only one instance; after the first
         * call the context argument is not used.
         */
        @Synchronized
        fun Instance(context:Context):DisplayUtils{
            if(displayUtils==null){
                displayUtils= DisplayUtils(context)
            }
            return displayUtils!!
        }
    }

    private val displayMetrics : DisplayMetrics

    /**
     * Metrics are captured here once and reused by every conversion.
     */
    init {
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        this.displayMetrics = displayMetrics
    }


    fun convertPixelsToDp(pixels:Float,scale:Float = 1f):Int = this.convertPixelsToDpFloat (pixels,scale).toInt()

    fun convertPixelsToDp(pixels:Int,scale:Float = 1f):Int = this.convertPixelsToDp(pixels.toFloat(),scale)

    fun convertPixelsToDpFloat(pixels:Float,scale:Float = 1f):Float = pixels/displayMetrics.density

    /**
     * The result is never below 1: at density 2 with scale 1, 0.2 dp gives 0.4, raised to 1, while
     * 10 dp gives 20.
     */
    fun convertDpToPixelsFloat(dp:Float,scale:Float=1f):Float = max( 1f, dp * displayMetrics.density * scale)

    /**
     * toInt truncates toward zero, so 1.5 dp at density 1.5 gives 2.25 and returns 2.
     */
    fun convertDpToPixels(dp:Float,scale:Float=1f): Int = this.convertDpToPixelsFloat(dp,scale).toInt()

    fun convertDpToPixels(dp:Int,scale:Float=1f): Int = this.convertDpToPixels(dp.toFloat(),scale)

    /**
     * Does nothing if the referenced activity has already been collected.
     */
    fun setOrientation(activity:WeakReference<Activity>,orientation:Int){
        activity.get()?.requestedOrientation=orientation
    }


}
