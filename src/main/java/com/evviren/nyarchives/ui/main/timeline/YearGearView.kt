/*
 * Draws a gear strip as the view's background. When the view is attached to a window, it loads the
 * gear bitmap, rescales it to 21 pixels high while keeping its proportions, and repeats it
 * horizontally across the view.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.evviren.nyarchives.R

class YearGearView : View {

    constructor(context: Context, attr : AttributeSet?) : super(context, attr) {
    
    }

    private var bitmap : Drawable? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var drawable = resources.getDrawable(R.drawable.timeline_gear_repeat, null) as BitmapDrawable
        // Example: a 63 px tall, 90 px wide source scales by 1/3 to 30 by 21; the false argument
        // turns off filtering.
        val scale = 21.0f / drawable.intrinsicHeight
        val scaledBitmap = Bitmap.createScaledBitmap(drawable.bitmap, (drawable.intrinsicWidth*scale).toInt(), (drawable.intrinsicHeight*scale).toInt(), false)
        
        val newDrawable = BitmapDrawable(resources, scaledBitmap)
        newDrawable.setBounds(0, 0, newDrawable.intrinsicWidth, newDrawable.intrinsicHeight);
        newDrawable.setTileModeX(Shader.TileMode.REPEAT)
        setBackground(newDrawable)
    }

}
