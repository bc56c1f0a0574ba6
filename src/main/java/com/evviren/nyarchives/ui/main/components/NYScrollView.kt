/*
 * Scrolls a vertical viewport over a content height taken from contentSize rather than from
 * measured children, driving scrollY from touch drags, flings and nested scrolling. Touches first
 * pass through onInterceptTouchEvent, whose handlers track the active pointer and last Y and
 * decide when a drag starts. Once dragging, the onTouchEvent handlers move scrollY through
 * overScrollBy, which lands in onOverScrolled. On lift, the tracked speed starts either an
 * OverScroller fling or a spring back, and computeScroll advances that animation frame by frame.
 * Edge glows are pulled during drags, absorb fling speed at the ends and are painted in draw.
 */
package com.evviren.nyarchives.ui.main.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.OverScroller
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Extends FrameLayout, but the scroll range comes from contentSize alone, so child sizes do not
 * limit scrolling; contentSize needs a height above the view height for scrollRange to be nonzero.
 */
open class NYScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.scrollViewStyle,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    
    companion object {
        private const val TAG = "ScrollView"
        
        /**
         * Marks that no pointer is tracked; MotionEvent pointer ids are never negative, so -1
         * cannot clash with a real id.
         */
        private const val INVALID_POINTER = -1

        val ANIMATED_SCROLL_GAP: Int = 250
        /**
         * Used by maxScrollAmount: a view 800 px tall gives 400.
         */
        val MAX_SCROLL_FACTOR = 0.5f

        /**
         * Carries the scroll position through saved instance state as one int written after the
         * superclass state; the Parcel constructor must read fields in the same order that
         * writeToParcel writes them.
         */
        class SavedState : View.BaseSavedState {
            var scrollPosition: Int = 0

            constructor(superState: Parcelable) : super(superState)

            constructor(source: Parcel) : super(source) {
                this.scrollPosition = source.readInt()
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                super.writeToParcel(dest, flags)
                dest.writeInt(scrollPosition)
            }

            override fun toString(): String {
                return ("ScrollView.SavedState{"
                        + Integer.toHexString(System.identityHashCode(this))
                        + " scrollPosition=" + scrollPosition + "}")
            }

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<SavedState?> {
                    override fun createFromParcel(parcel: Parcel): SavedState {
                        return SavedState(parcel)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
            }
        }
    }
    
    private val mTempRect = Rect()
    private var mIsLayoutDirty = true

    private lateinit var overScroller: OverScroller

    /**
     * Filled from ViewConfiguration in initScrollView and scaled to screen density: touchSlop is
     * how far in pixels a finger must move before a drag starts, and the velocities bound flings
     * in pixels per second.
     */
    private var touchSlop = 0
    private var minimumVelocity = 0
    private var maximumVelocity = 0

    private var overscrollDistance = 0
    private var overflingDistance = 0

    /**
     * Y of the active pointer at the last handled event; each move measures its delta against it.
     */
    private var lastMotionY = 0
    private var isBeingDragged = false

    private var velocityTracker: VelocityTracker? = null
    /**
     * Pointer id, not index: it is turned into an index with findPointerIndex on every event,
     * because indices shift as fingers go up and down.
     */
    private var activePointerId = INVALID_POINTER
    
    var smoothScrollingEnabled = true
    private var mLastScroll: Long = 0
    /**
     * Out-parameters reused across nested-scroll dispatches; index 1 holds the vertical part,
     * either what the parent consumed or how far this view moved on screen.
     */
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)

    var fillViewport: Boolean = false
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Created and dropped only in setOverScrollMode; every use checks for null, so with
     * OVER_SCROLL_NEVER no glow is pulled or drawn.
     */
    private var edgeGlowTop: EdgeEffect? = null
    private var edgeGlowBottom: EdgeEffect? = null

    /**
     * Running total of how far nested-scroll parents have shifted this view during the current
     * gesture; it is added to each event copy, so the velocity tracker sees motion relative to the
     * screen rather than to the moving view.
     */
    private var nestedYOffset = 0
    private var verticalScrollFactor = 0f

    private var mSavedState: SavedState? = null

    /**
     * Only the height feeds the scroll range, the scrollbar range and the fading edges.
     */
    var contentSize: Size = Size(0,0)
    set(v) {
        field = v
        requestLayout()
    }

    init {
        initScrollView()
    }
    
    /**
     * Runs from init, so the lateinit overScroller exists before any touch or computeScroll call.
     * FOCUS_AFTER_DESCENDANTS lets this view take focus only if no child wants it, and
     * setWillNotDraw(false) is needed for the overridden draw to run on a ViewGroup.
     */
    private fun initScrollView() {
        overScroller = OverScroller(context)
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        setWillNotDraw(false)

        val conf = ViewConfiguration.get(context)
        touchSlop = conf.scaledTouchSlop
        minimumVelocity = conf.scaledMinimumFlingVelocity
        maximumVelocity = conf.scaledMaximumFlingVelocity

        overscrollDistance = conf.scaledOverscrollDistance
        overflingDistance = conf.scaledOverflingDistance
    }
    
    private fun canScroll() : Boolean {
        val size = contentSize
        return size.height > 0 && size.width > 0
    }

    /**
     * Fades the top edge in as content scrolls under it: with a 40 px fading edge and scrollY 10
     * the strength is 0.25, and from scrollY 40 on it is full.
     */
    override fun getTopFadingEdgeStrength(): Float {
        if(contentSize.height == 0) {
            return 0f
        }

        if(scrollY < verticalFadingEdgeLength) {
            return scrollY / verticalFadingEdgeLength.toFloat()
        }

        return 1.0f
    }

    override fun getBottomFadingEdgeStrength(): Float {
        if(contentSize.height == 0) {
            return 0f
        }
        // span is how much content lies below the visible bottom. With content 1000, height 600,
        // no padding and scrollY 380, span is 20, so a 40 px edge has strength 0.5.
        val bottomEdge = height - paddingBottom
        val span = (contentSize.height - scrollY - bottomEdge)
        if(span < verticalFadingEdgeLength) {
            return span / verticalFadingEdgeLength.toFloat()
        }

        return 1.0f
    }

    /**
     * Starts a fresh velocity sample for a new gesture, reusing the tracker if one exists.
     */
    private fun resetVelocityTracker() {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        } else {
            velocityTracker?.clear()
        }
    }

    /**
     * Used on paths that continue a gesture, so samples already collected are kept.
     */
    private fun createVelocityTrackIfNeeded() {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
    }

    /**
     * VelocityTracker instances are pooled; after recycle the field is nulled, so the returned
     * tracker is not touched again.
     */
    private fun recycleVelocityTracker() {
        velocityTracker?.let {
            it.recycle()
            velocityTracker = null
        }
    }

    /**
     * Drops this view's velocity samples when a child claims the gesture, while super still passes
     * the request up to ancestors.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if(disallowIntercept) {
            recycleVelocityTracker()
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if(event == null) return false

        // Once dragging, every move is claimed without running the slop check again.
        if(event.action == MotionEvent.ACTION_MOVE && isBeingDragged) {
            return true
        }

        if(super.onInterceptTouchEvent(event)) {
            return true
        }

        // At the top with nothing further down to scroll, touches are left to children.
        if(scrollY == 0 && !canScrollVertically(1)) {
            return false
        }

        // Masking strips the pointer index bits, so secondary pointer actions still match their
        // cases.
        when(event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_MOVE -> {
                handleInterceptMoveEvent(event)
            }

            MotionEvent.ACTION_DOWN -> {
                handleInterceptDownEvent(event)
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                handleInerceptUpAndCancel(event)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                handleInterceptPointerUp(event)
            }
        }

        // Returning true takes the rest of the gesture from children: they get ACTION_CANCEL, and
        // later events go to onTouchEvent.
        return isBeingDragged
    }

    /**
     * A negative direction asks about scrolling up, any other value about scrolling down. With
     * range 1000 and extent 600, range is 400, and offset 399 reports no downward scroll because
     * the test is offset < range - 1.
     */
    override fun canScrollVertically(direction: Int) : Boolean {
        val offset = computeVerticalScrollOffset()
        val range = computeVerticalScrollRange() - computeVerticalScrollExtent()
        if(range == 0) return false

        return if (direction < 0) offset > 0 else offset < range - 1
    }

    /**
     * Grows the range reported to the scrollbar while overscrolled. With content 1000 and inner
     * height 600, scrollYDelta is 400, so scrollY 450 gives a range of 1050 and scrollY -30 gives
     * 1030.
     */
    override fun computeVerticalScrollRange(): Int {
        val scrollContentHeight = (height - paddingBottom - paddingTop)
        var scrollRange = contentSize.height
        val scrollYDelta = max(0, scrollRange - scrollContentHeight)

        if(scrollY < 0) {
            scrollRange -= scrollY
        } else if(scrollY > scrollYDelta) {
            scrollRange += (scrollY - scrollYDelta)
        }
        return scrollRange
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(event == null) return false

        createVelocityTrackIfNeeded()

        // vtev is a copy shifted by nestedYOffset and fed only to the velocity tracker, while the
        // handlers read the raw event; the copy must be recycled at the end. Returning true keeps
        // this view receiving the gesture.
        val vtev = MotionEvent.obtain(event)
        val actionMasked = event.actionMasked

        // Cleared before the offset is applied, so a new gesture starts unshifted.
        if(actionMasked == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0
        }

        vtev.offsetLocation(0f, nestedYOffset.toFloat())

        when(actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                handleTouchActionDown(event)
            }
            
            MotionEvent.ACTION_MOVE -> {
                handleTouchActionMove(event, vtev)
            }

            MotionEvent.ACTION_UP -> {
                handleTouchActionUp(event)
            }

            MotionEvent.ACTION_CANCEL -> {
                handleTouchActionCancel(event)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                handleTouchActionPointerDown(event)
            }

            MotionEvent.ACTION_POINTER_UP -> {
                handleTouchActionPointerUp(event)
            }
        }
        velocityTracker?.addMovement(vtev)

        vtev.recycle()
        return true
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        return super.onGenericMotionEvent(event)
    }

    val maxScrollAmount : Int
        get() = (MAX_SCROLL_FACTOR * (bottom - top)).toInt()

    /**
     * Clamps negative scroll positions from top overscroll to 0, so canScrollVertically and the
     * scrollbar see no offset above the content.
     */
    override fun computeVerticalScrollOffset(): Int {
        return max(0, super.computeVerticalScrollOffset())
    }

    /**
     * A touch during a running fling catches it: the view counts as dragging at once, stops the
     * animation and keeps ancestors from intercepting.
     */
    private fun handleTouchActionDown(event: MotionEvent) {
        isBeingDragged = !overScroller.isFinished

        if(isBeingDragged && parent != null) {
            parent.requestDisallowInterceptTouchEvent(true)
        }

        if(!overScroller.isFinished) {
            overScroller.abortAnimation()
        }

        lastMotionY = event.y.toInt()
        activePointerId = event.getPointerId(0)
        startNestedScroll(SCROLL_AXIS_VERTICAL)
    }

    private fun handleTouchActionMove(event: MotionEvent, vtev: MotionEvent) {
        val activePointerIndex = event.findPointerIndex(activePointerId)
        if(activePointerIndex == -1) {
            Log.e(TAG, "Invalid pointerId = $activePointerId in onTouchEvent")
            return
        }

        val y = event.getY(activePointerIndex).toInt()
        // A positive deltaY means the finger moved up, which increases scrollY.
        var deltaY = lastMotionY - y

        // The nested parent consumes first. What it took is removed from the delta, and its shift
        // of this view is folded into the tracker copy and nestedYOffset.
        if(dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
            deltaY -= scrollConsumed[1]

            vtev.offsetLocation(0f, scrollOffset[1].toFloat())
            nestedYOffset += scrollOffset[1]
        }

        // The slop is subtracted once when the drag starts, so content does not jump by the slop
        // distance: with slop 8, a first delta of 12 scrolls by 4.
        if(!isBeingDragged && abs(deltaY) > touchSlop) {
            parent?.requestDisallowInterceptTouchEvent(true)
            isBeingDragged = true

            if(deltaY > 0) {
                deltaY -= touchSlop
            } else {
                deltaY += touchSlop
            }
        }

        if(isBeingDragged) {
            // Subtracts the parent-driven shift held in scrollOffset, so the next delta is
            // measured in the same frame as this one.
            lastMotionY = y - scrollOffset[1]

            val oldY = scrollY
            val range = scrollRange
            val overScrollMode = overScrollMode

            val canOverScroll = (overScrollMode == OVER_SCROLL_ALWAYS ||
                    (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0))

            // overScrollBy allows scrollY from -overscrollDistance to range + overscrollDistance
            // and applies the result through onOverScrolled. It returns true when clamped, and the
            // samples are then cleared unless a nested parent may still use the motion.
            if(overScrollBy(0, deltaY, 0, scrollY, 0, range, 0, overscrollDistance, true)) {
                if(!hasNestedScrollingParent()) {
                    velocityTracker?.clear()
                }
            }

            // The part the view did not scroll, for example at a bound, is offered to nested
            // parents; if none takes it, the pull goes to an edge glow.
            val scrolledDeltaY = scrollY - oldY
            val unconsumedY = deltaY - scrolledDeltaY

            if(dispatchNestedScroll(0, scrolledDeltaY, 0, unconsumedY, scrollOffset)) {
                lastMotionY -= scrollOffset[1]
                vtev.offsetLocation(0f, scrollOffset[1].toFloat())
                nestedYOffset += scrollOffset[1]
            } else if(canOverScroll) {
                // pulledToY is where scrollY would be without clamping. The touch X as a fraction
                // of width places the pull; the bottom glow uses 1 - x because it is drawn
                // rotated.
                val pulledToY = oldY + deltaY
                val edge = edgeGlowTop
                val edgeBottom = edgeGlowBottom

                if(edge != null && edgeBottom != null) {
                    if(pulledToY < 0) {
                        edge.onPull(deltaY.toFloat() / height, event.getX(activePointerIndex) / width)

                        if (!edgeBottom.isFinished) {
                            edgeBottom.onRelease()
                        }
                    } else if(pulledToY > contentSize.height) {
                        edgeBottom.onPull(deltaY.toFloat() / height,
                            1f - event.getX(activePointerIndex) / width)
                    }

                    // Keeps frames coming while either glow is still animating.
                    if(!edgeBottom.isFinished || !edge.isFinished) {
                        postInvalidateOnAnimation()
                    }
                }
            }
        }
    }

    private fun handleTouchActionUp(event: MotionEvent) {
        if(isBeingDragged) {
            velocityTracker?.let {
                // Units of 1000 give px per second, capped at maximumVelocity. The value is
                // negated because a finger flicking up at 2000 px/s reads -2000 but must fling
                // scrollY up by +2000.
                it.computeCurrentVelocity(1000, maximumVelocity.toFloat())
                val yVelocity = it.getYVelocity(activePointerId).toInt()

                if(abs(yVelocity) > minimumVelocity) {
                    fingWithNestedDispatch(-yVelocity)
                } else {
                    // Too slow to fling: if left overscrolled, the scroller animates back into [0,
                    // scrollRange].
                    if(overScroller.springBack(scrollX, scrollY, 0, 0, 0, scrollRange)) {
                        postInvalidateOnAnimation()
                    }
                }
            }
            activePointerId = INVALID_POINTER
            endDrag()
        }
    }

    private fun handleTouchActionCancel(event: MotionEvent) {
        if(isBeingDragged) {
            // A cancelled drag never flings; it only springs back if it was left overscrolled.
            if(overScroller.springBack(scrollX, scrollY, 0, 0, 0, scrollRange)) {
                postInvalidateOnAnimation()
            }
            activePointerId = INVALID_POINTER
            endDrag()
        }
    }

    /**
     * The new finger takes over at once, and resetting lastMotionY to it stops its first move from
     * jumping by the gap between the fingers.
     */
    private fun handleTouchActionPointerDown(event: MotionEvent) {
        val index = event.actionIndex
        lastMotionY = event.getY(index).toInt()
        activePointerId = event.getPointerId(index)
    }

    private fun handleTouchActionPointerUp(event: MotionEvent) {
        onSecondaryPointerUp(event)
        // onSecondaryPointerUp has already moved activePointerId to a finger that stays down, so
        // this index is valid in the same event.
        lastMotionY = event.getY(event.findPointerIndex(activePointerId)).toInt()
    }

    private fun onSecondaryPointerUp(event: MotionEvent) {
        // Index of the lifting pointer, decoded from the action's pointer index bits.
        val pointerIndex = (event.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr
                MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val pointerId = event.getPointerId(pointerIndex)

        if(pointerId == activePointerId) {
            // Hands over to index 0, or to index 1 when index 0 is lifting; the samples are
            // cleared because they came from the lifted finger.
            val newPointerIndex = if(pointerIndex == 0) 1 else 0
            lastMotionY = event.getY(newPointerIndex).toInt()
            activePointerId = event.getPointerId(newPointerIndex)
            velocityTracker?.clear()
        }
    }

    private fun handleInterceptMoveEvent(event: MotionEvent) {
        val activePointerId = this.activePointerId
        if(activePointerId == INVALID_POINTER) {
            return
        }

        val pointerIndex = event.findPointerIndex(activePointerId)
        if(pointerIndex == -1) {
            Log.e(TAG, "invalid pointerId = $activePointerId in onInterceptTouchEvent")
            return
        }

        val y = event.getY(pointerIndex).toInt()
        val yDiff = abs(y - lastMotionY)

        // A drag starts only past the slop and only if no nested-scrolling child has taken a
        // vertical nested scroll from this view, because that child then scrolls itself.
        if(yDiff > touchSlop && (nestedScrollAxes and SCROLL_AXIS_VERTICAL == 0)) {
            isBeingDragged = true
            lastMotionY = y
            createVelocityTrackIfNeeded()
            velocityTracker?.addMovement(event)
            // Zeroed here because onTouchEvent does not see this gesture's ACTION_DOWN, which is
            // where the offset is normally reset.
            nestedYOffset = 0

            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }

    private fun handleInterceptDownEvent(event: MotionEvent) {
        lastMotionY = event.y.toInt()
        activePointerId = event.getPointerId(0)

        resetVelocityTracker()
        velocityTracker?.addMovement(event)

        // Advances the scroller to now, so isFinished tells whether a fling is still running; if
        // one is, the down is intercepted at once to catch it.
        overScroller.computeScrollOffset()

        isBeingDragged = !overScroller.isFinished
        startNestedScroll(SCROLL_AXIS_VERTICAL)
    }

    private fun handleInerceptUpAndCancel(event: MotionEvent) {
        isBeingDragged = false
        activePointerId = INVALID_POINTER
        recycleVelocityTracker()
        stopNestedScroll()
    }

    private fun handleInterceptPointerUp(event: MotionEvent) {
        val index = event.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr
                MotionEvent.ACTION_POINTER_INDEX_SHIFT
        val pointerId = event.getPointerId(index)
        if(pointerId == activePointerId) {
            lastMotionY = event.getY(1).toInt()
            activePointerId = event.getPointerId(1)
            velocityTracker?.clear()
        }
    }

    private fun fingWithNestedDispatch(velocityY: Int) {
        val canFling = scrollY > 0 || velocityY > 0 && (scrollY < contentSize.height || velocityY < 0)

        // A nested parent may claim the whole fling in dispatchNestedPreFling. Otherwise it is
        // told of the fling, and whether this view will consume it, before this view flings.
        if(!dispatchNestedPreFling(0f, velocityY.toFloat())) {
            dispatchNestedFling(0f, velocityY.toFloat(), canFling)
            if(canFling) {
                fling(velocityY)
            }
        }
    }

    /**
     * The fling stays within [0, scrollRange] and may overshoot by half the view height. With a
     * 1000 px view, that is 500 px.
     */
    private fun fling(velocityY: Int) {
        val bottom = contentSize.height

        overScroller.fling(scrollX, scrollY, 0, velocityY, 0,
        0, 0, max(0, bottom - height),
        0, height / 2)
    }

    /**
     * Releasing both glows lets a pulled glow animate back, and the tracker is recycled because
     * the gesture is over.
     */
    private fun endDrag() {
        isBeingDragged = false
        recycleVelocityTracker()

        val edge = edgeGlowTop
        val edgeBottom = edgeGlowBottom

        if(edge != null && edgeBottom != null) {
            edge.onRelease()
            edgeBottom.onRelease()
        }
    }

    /**
     * While the scroller runs, the scroll fields are set directly and onScrollChanged is called by
     * hand. If a fling hits a bound, the scroller switches to a spring back into range. Drags take
     * the scrollTo path instead.
     */
    override fun onOverScrolled(scrollToX: Int, scrollToY: Int, clampedX: Boolean, clampedY: Boolean) {
        if(!overScroller.isFinished) {
            val oldX = scrollX
            val oldY = scrollY

            setScrollX(scrollToX)
            setScrollY(scrollToY)

            onScrollChanged(scrollX, scrollY, oldX, oldY)

            if(clampedY) {
                overScroller.springBack(scrollX, scrollY, 0, 0, 0, scrollRange)
            }
        } else {
            super.scrollTo(scrollToX, scrollToY)
        }
        awakenScrollBars()
    }

    /**
     * The framework calls this during drawing. Each call advances the scroller and applies only
     * the step since the last frame, with overflingDistance as slack. On the frame that first
     * crosses above 0 or past range, the remaining speed goes to that glow: with range 400, oldY
     * 10 and nextY -15 absorb once, and later frames start below 0, so they do not repeat it.
     */
    override fun computeScroll() {
        if(overScroller.computeScrollOffset()) {
            val oldX = scrollX
            val oldY = scrollY
            val nextX = overScroller.currX
            val nextY = overScroller.currY

            if(oldX != nextX || oldY != nextY) {
                val range = scrollRange
                val overscrollMode = overScrollMode
                val canOverScroll = (overscrollMode == OVER_SCROLL_ALWAYS ||
                        (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0))

                overScrollBy(nextX - oldX, nextY - oldY, oldX, oldY, 0, range,
                    0, overflingDistance, false)
                onScrollChanged(scrollX, scrollY, oldX, oldY)

                if(canOverScroll) {
                    if (nextY < 0 && oldY >= 0) {
                        val edge = edgeGlowTop
                        if(edge != null) {
                            edge.onAbsorb(overScroller.currVelocity.toInt())
                        }
                    } else if(nextY > range && oldY <= range) {
                        val bottom = edgeGlowBottom
                        if(bottom != null) {
                            bottom.onAbsorb(overScroller.currVelocity.toInt())
                        }
                    }
                }
            }

            // awakenScrollBars invalidates when it shows the bars; otherwise an explicit post
            // keeps the animation running.
            if(!awakenScrollBars()) {
                postInvalidateOnAnimation()
            }
        }
    }
    
    /**
     * Largest in-bounds scrollY, ignoring padding: content 1000 in a view 600 tall gives 400, and
     * content that fits gives 0.
     */
    val scrollRange: Int get() {
        return max(0, contentSize.height - height)
    }

    /**
     * Glows are drawn after the content and children on a canvas that includes the scroll offset,
     * so each one is translated into the visible area first.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        if(canvas == null) {
            return
        }

        val bottom = edgeGlowBottom
        val top = edgeGlowTop
        val scrollY = scrollY

        if(top != null && !top.isFinished) {
            val restoreCount = canvas.save()
            var width = width
            var height = height
            var translateX = 0f
            var translateY = 0f

            if(clipToPadding) {
                width -= paddingLeft - paddingRight
                height -= paddingTop - paddingBottom
                translateX += paddingLeft
                translateY += paddingTop
            }
            canvas.translate(translateX, translateY + min(0, scrollRange))
            top.setSize(width, height)

            if(top.draw(canvas)) {
                postInvalidateOnAnimation()
            }
            canvas.restoreToCount(restoreCount)
        }

        if(bottom != null && !bottom.isFinished) {
            val restoreCount = canvas.save()
            var width = width
            var height = height
            var translateX = 0f
            var translateY = 0f

            if(clipToPadding) {
                width -= paddingLeft - paddingRight
                height -= paddingTop - paddingBottom
                translateX += paddingLeft
                translateY += paddingTop
            }

            // Translating by -width and then rotating 180° about (width, 0) maps a glow point (x,
            // y) to (width - x, -y) from the target, so the glow lies flipped along the bottom
            // edge and grows upward.
            canvas.translate(-width + translateX, max(scrollRange, scrollY) + height + translateY)
            canvas.rotate(180f, width.toFloat(), 0f)
            bottom.setSize(width, height)

            if(bottom.draw(canvas)) {
                postInvalidateOnAnimation()
            }
            canvas.restoreToCount(restoreCount)
        }
    }

    /**
     * Both glows are created together, so checking edgeGlowTop alone is enough; OVER_SCROLL_NEVER
     * drops both.
     */
    override fun setOverScrollMode(mode: Int) {
        if (mode != OVER_SCROLL_NEVER) {
            if (edgeGlowTop == null) {
                val context = getContext()
                edgeGlowTop = EdgeEffect(context)
                edgeGlowBottom = EdgeEffect(context)
            }
        } else {
            edgeGlowBottom = null
            edgeGlowTop = null
        }
        super.setOverScrollMode(mode)
    }
}
