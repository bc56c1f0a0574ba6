/*
 * Turns taps on a scroll view into component clicks. onTouchEvent records where a finger went
 * down, forgets it on cancel or drift, and calls performClick on release. performClick converts
 * that point to content coordinates and passes it to the subclass's findComponentClicked,
 * forwarding any match to onItemClick. Every event still reaches the base scroll view, so
 * scrolling is unaffected.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent

import com.evviren.nyarchives.ui.main.components.NYScrollView
import com.evviren.nyarchives.ui.main.contrarian.components.ClickedComponent

abstract class ContrarianScrollView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?= null, defStyleAttrs: Int = 0) :
        NYScrollView(context, attributeSet, defStyleAttrs) {
    var onItemClick: ((clickedComponent: ClickedComponent) -> Unit) ? = null
    private var lastTouched: Point? = null

    abstract fun findComponentClicked (touched: Point): ClickedComponent?

    override fun performClick(): Boolean {
        super.performClick()
        val touched = lastTouched ?: Point()
        // Example: a touch at (50, 300) with padding 10 left and 20 top and scrollY 1000 becomes
        // (40, 1280) once the padding is removed and the scroll offset is added.
        touched.offset(-paddingLeft, -paddingTop)
        touched.offset(scrollX, scrollY)
        findComponentClicked(touched)?.let {onItemClick?.invoke(it)}
        return true
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let{
            when {
                it.actionMasked == MotionEvent.ACTION_CANCEL -> lastTouched = null
                // A move cancels the tap once it drifts more than 2 px on either axis.
                it.actionMasked == MotionEvent.ACTION_MOVE && lastTouched?.let {touched ->
                    Math.abs(it.x.toInt() - touched.x) > 2 || Math.abs(it.y.toInt() - touched.y) > 2 } == true -> lastTouched = null
                it.actionMasked == MotionEvent.ACTION_DOWN -> lastTouched = Point(it.x.toInt(), it.y.toInt())
                it.actionMasked == MotionEvent.ACTION_UP && lastTouched != null -> {
                    performClick()
                    lastTouched = null
                }
            }
        }
        return super.onTouchEvent(ev)
    }
}
