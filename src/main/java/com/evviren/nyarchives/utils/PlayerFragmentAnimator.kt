/*
 * Drives a slide-up player panel by changing the top margin of a container that has DrawerLayout
 * layout params, and fades a dim view as the panel moves. A touch listener on the parent feeds a
 * GestureDetector. A press below the lower container's top parks the panel at that edge, calls
 * expandPlayer(true) and sets isLowerContainerHit, which then lets a tap animate the panel fully
 * up and lets scrolls drag it. On release with no gesture consumed, the panel either collapses
 * through expandPlayer(false) or animates to the top. The expanded container's layoutParams must
 * be DrawerLayout.LayoutParams, or the casts throw.
 */
package com.evviren.nyarchives.utils

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.ValueAnimator
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.drawerlayout.widget.DrawerLayout

/**
 * expandPlayer receives true when a press lands on the lower container and false when a released
 * drag ends past three quarters of the height; what it does is up to the caller.
 */
class PlayerFragmentAnimator( val expandedPlayerContainer: FrameLayout,
                              val lowerContainer:FrameLayout?,
                              val parentViewGroup: ViewGroup,
                              val dimBackgroundView: View,
                              val expandPlayer:(Boolean)->Unit) {

    /**
     * Set on every ACTION_DOWN and cleared on ACTION_UP only when the detector consumes nothing;
     * MOVE events reach the detector only while it is true.
     */
    var isDownHit = false
    /**
     * Set by the down hit test and cleared by a tap or when any animation starts; it gates tap,
     * scroll and release handling.
     */
    var isLowerContainerHit = false
    /**
     * Duration in milliseconds of each margin animation.
     */
    val animationDuration = 300L

    init {
        initMainGesture()
    }

    private fun initMainGesture(){
        val context=parentViewGroup.context
        val c=context.applicationContext
        val gesture : GestureDetector
        val myGestureListener = object : GestureDetector.SimpleOnGestureListener() {
            // The result becomes the touch listener's return value for ACTION_DOWN, so a miss
            // returns false and the parent does not claim the rest of the gesture.
            override fun onDown(e: MotionEvent): Boolean {
                if(isLowerContainerHit(e)){
                    val lParams=expandedPlayerContainer.layoutParams as DrawerLayout.LayoutParams
                    // Puts the panel's top edge where the lower container begins: with a parent
                    // 2000 tall and a lower container 150 tall, the top margin becomes 1850; with
                    // no lower container it becomes the full height.
                    lParams.setMargins(
                        lParams.leftMargin,
                        parentViewGroup.height-(lowerContainer?.height?:0),
                        lParams.rightMargin,
                        lParams.bottomMargin
                    )
                    lParams.gravity = Gravity.NO_GRAVITY
                    expandedPlayerContainer.layoutParams = lParams
                    expandPlayer(true)
                    return true
                }
                return false
            }
            // A tap that started on the lower container slides the panel up from the bottom of the
            // parent.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if(isLowerContainerHit) {
                    isLowerContainerHit=false
                    animateExpandedPlayerContainerFromBottomToTop()
                    return true
                }
                return false
            }
            override fun onScroll(
                e1: MotionEvent,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                // The detector gives distanceY as the previous position minus the current one, so
                // dragging up yields positive values that shrink the top margin.
                if(isLowerContainerHit) {
                    return onScrollHandlerForExpandingPlayer(distanceY)
                }
                return false
            }
            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
               // Returning false leaves the release to the ACTION_UP branch of the touch listener,
               // which settles the panel by its margin.
               return false
            }
        }
        // The detector is built with the application context rather than the view's context.
        gesture = GestureDetector(c,myGestureListener)
        parentViewGroup.setOnTouchListener(object:View.OnTouchListener{
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                var processed = false
                if(event.action==MotionEvent.ACTION_DOWN){
                    isDownHit=true
                }

                if(event.action==MotionEvent.ACTION_UP){
                    // A tap consumed by the detector has already been handled; otherwise a drag
                    // that began on the lower container is settled here by position.
                    if(!gesture.onTouchEvent(event)){
                        isDownHit=false
                        if(isLowerContainerHit){
                            //If scrolled beyond the quarter mark collapse else animate top
                            val lParams : DrawerLayout.LayoutParams = expandedPlayerContainer.layoutParams as DrawerLayout.LayoutParams
                            // With height 2000 the threshold is (2000/4)*3 = 1500, so a margin of
                            // 1600 calls expandPlayer(false) and a margin of 1200 animates to the
                            // top.
                            if(lParams.topMargin>(parentViewGroup.height/4)*3) expandPlayer(false)
                            else animateExpandedPlayerContainerToTop()
                            processed=true
                        }
                    }
                    else processed=true
                }
                if(event.action==MotionEvent.ACTION_UP) {
                    return processed
                }
                //Pass to the GestureDetector only if DOWN has been hit. Otherwise there are fransparent handles to be checked and things might get messed up because the gesture detector might have down hit without initializing internal variables
                else if(event.action==MotionEvent.ACTION_MOVE){
                    if(isDownHit) return gesture.onTouchEvent(event)
                    else return false
                }
                else return gesture.onTouchEvent(event)
            }
        })

    }

    /**
     * Only a press below the lower container's top edge counts, and a hit also records
     * isLowerContainerHit as a side effect.
     */
    private fun isLowerContainerHit(e: MotionEvent): Boolean {
        if(lowerContainer!=null&&e.y>lowerContainer.top) {
            isLowerContainerHit=true
            return true
        }
        //Not down hit on the lower container
        return false
    }

    /**
     * Resets the margin to the full parent height first, so the animation starts from the bottom
     * rather than from the current margin.
     */
    fun animateExpandedPlayerContainerFromBottomToTop() {
        val lParams : DrawerLayout.LayoutParams = expandedPlayerContainer.layoutParams as DrawerLayout.LayoutParams
        lParams.setMargins(lParams.leftMargin,parentViewGroup.height,lParams.rightMargin,lParams.bottomMargin)
        animateExpandedPlayerContainerToTop()
    }

    fun animateExpandedPlayerContainerToTop(){
        animateExpandedPlayerContainer(0) {}
    }

    /**
     * The caller's callback runs once the animator ends.
     */
    fun animateExpandedPlayerContainerToBottom(onAnimationEnd:()->Unit){
        animateExpandedPlayerContainer(parentViewGroup.height,onAnimationEnd)
    }

    /**
     * Animates topMargin from its current value to destination, re-laying out the container and
     * updating the dim alpha on every frame.
     */
    private fun animateExpandedPlayerContainer (destination:Int,onAnimationEnd:()->Unit){
        val lParams : DrawerLayout.LayoutParams= expandedPlayerContainer.layoutParams as DrawerLayout.LayoutParams
        val va= ValueAnimator.ofInt(lParams.topMargin,destination)
        va.addUpdateListener() { animator ->
            lParams.setMargins(lParams.leftMargin,animator.animatedValue as Int,lParams.rightMargin,lParams.bottomMargin)
            lParams.gravity=Gravity.NO_GRAVITY
            adjustBackground(lParams)
            expandedPlayerContainer.requestLayout()
        }
        va.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                onAnimationEnd.invoke()
                // After the callback, the dim alpha is forced to 0 whatever the destination,
                // overriding the alpha of 1 that the last frame sets at margin 0.
                dimBackgroundView.alpha = 0f
            }

            override fun onAnimationCancel(animation: Animator) {
                //Do Nothing
            }

            override fun onAnimationRepeat(animation: Animator) {
                //Do Nothing
            }

            override fun onAnimationStart(animation: Animator) {
                //Do Nothing
            }

        })
        va.interpolator=DecelerateInterpolator()
        va.duration=animationDuration
        va.start()
        // Cleared as soon as the animation starts rather than when it ends, so scroll and tap
        // handling stay off while it runs.
        isLowerContainerHit=false
    }

    private fun adjustBackground(lParams: DrawerLayout.LayoutParams) {
        // Margin 0 gives alpha 1, margin 500 of a height of 2000 gives 0.75, and margin 2000 gives
        // 0.
        val alpha = 1-(lParams.topMargin.toFloat()/parentViewGroup.height.toFloat())
        dimBackgroundView.alpha=alpha
    }

    /**
     * Moves the top margin by the scroll distance: margin 1850 with distanceY 40 gives 1810.
     */
    private fun onScrollHandlerForExpandingPlayer(distanceY: Float): Boolean {
        if(isLowerContainerHit) {
            val lParams : DrawerLayout.LayoutParams = expandedPlayerContainer.layoutParams as DrawerLayout.LayoutParams
            val topMargin = lParams.topMargin - distanceY.toInt()
            lParams.setMargins(lParams.leftMargin,topMargin,lParams.rightMargin,lParams.bottomMargin)
            lParams.gravity=Gravity.NO_GRAVITY
            expandedPlayerContainer.layoutParams = lParams
            adjustBackground(lParams)
            return true
        }
        return false
    }

    //Returns the new top margin
    fun onScrollHandlerForCollapsingPlayer(distanceY: Float) : Int{
        val lParams : DrawerLayout.LayoutParams = expandedPlayerContainer.layoutParams as DrawerLayout.LayoutParams
        // The margin is clamped at 0: margin 30 with distanceY 50 gives 0 rather than -20.
        var topMargin = lParams.topMargin - distanceY.toInt()
        topMargin=if(topMargin<0) 0 else topMargin
        lParams.setMargins(lParams.leftMargin,topMargin,lParams.rightMargin,lParams.bottomMargin)
        lParams.gravity=Gravity.NO_GRAVITY
        expandedPlayerContainer.layoutParams=lParams
        adjustBackground(lParams)
        return topMargin
    }


}
