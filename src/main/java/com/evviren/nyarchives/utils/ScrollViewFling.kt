/*
 * A NestedScrollView that forwards player collapse and scroll requests to an optional
 * onFlingHandler set by its owner. With no handler set, collapse does nothing and a scroll returns
 * 0. The shorter constructors chain down to the superclass with a null attribute set and a default
 * style of 0.
 */
package com.evviren.nyarchives.utils

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class ScrollViewFling : NestedScrollView{

    var onFlingHandlerCallback:onFlingHandler?=null

    constructor(context: Context) : this(context,null)

    constructor(context: Context, set: AttributeSet?):this(context,set,0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context,attrs,defStyleAttr)

    fun setOnFlingHandler(onFlingHandler: onFlingHandler){
        onFlingHandlerCallback=onFlingHandler
    }

    fun collapseExpandedPlayer(){
        onFlingHandlerCallback?.animateExpandedPlayerContainerToBottom()
    }

    /**
     * Returns the handler's onScroll result, or 0 when no handler is set.
     */
    fun scrollExpandedPlayer(distanceY:Float):Int{
        return onFlingHandlerCallback?.onScroll(distanceY)?:0
    }

    /**
     * Implemented by the owner; scrollExpandedPlayer passes the onScroll result back to its caller
     * unchanged.
     */
    interface onFlingHandler{
        fun onFling()
        fun animateExpandedPlayerContainerToBottom()
        fun animateExpandedPlayerContainerToTop()
        fun onScroll(distanceY:Float):Int
    }

}
