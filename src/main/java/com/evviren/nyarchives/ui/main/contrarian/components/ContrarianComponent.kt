/*
 * Base of a tree of drawable components whose frames are relative to their parent's origin. layout
 * stacks the children at full width and sets their frames, and draw, handleClick and createViews
 * rely on those frames, so layout must run first. draw translates the canvas into each child's
 * frame, and handleClick moves the point into local coordinates and asks the children from last
 * added to first.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import com.evviren.nyarchives.extensions.contains
import com.evviren.nyarchives.extensions.offsettedPoint
import com.evviren.nyarchives.utils.ColumnMetrics
import com.evviren.nyarchives.utils.DisplayUtils
import java.lang.ref.WeakReference
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

abstract class ContrarianComponent(
        var view: WeakReference<View>) : KoinComponent {

    var children: List<ContrarianComponent> = emptyList()
        private set
    /**
     * Holds position and size in the parent's coordinates; the parent's layout assigns it.
     */
    var frame = Rect()

    /**
     * Starts as null until ContrarianArticleTextComponent.layout sets it.
     */
    var columnMetrics: ColumnMetrics? = null

    open fun createViews(offset: Point): List<View> {
        //No views here
        val views = mutableListOf<View>()
        children.forEach {
            val offsetFrame = Point(offset.x + it.frame.left, offset.y + it.frame.top)
            views.addAll(it.createViews(offsetFrame))
        }
        return views
    }

    //Returns height of layout
    open fun layout(scale: Float, width: Int, articleMetrics: ArticleMetrics) : Int {
        // For example, children of heights 100 and 50 with 10 px spacing get frames 0–100 and
        // 110–160, and 170 is returned, because spacing is also added after the last child.
        var height = 0
        val extraSpacing = get<DisplayUtils>().convertDpToPixels(ComponentSpacing, scale)

        children.forEach {
            val componentHeight = it.layout(scale, width, articleMetrics)
            it.frame = Rect(0,
                    height,
                    width,
                    height + componentHeight)
            height += componentHeight + extraSpacing
        }
        return height
    }

    open fun draw(canvas: Canvas, updateFrame: Rect) {
        if (Rect.intersects(frame, updateFrame)) {
            //Offset the dirty rect to match the coords of the children and clip them as well
            var adjustedRect = Rect(frame)
            val clipped = adjustedRect.intersect(updateFrame)
            if (!clipped) {
                return
            }
            adjustedRect.left -= frame.left
            adjustedRect.top -= frame.top

            children.forEach {
                if (Rect.intersects(it.frame, adjustedRect)) {
                    // restoreToCount undoes the translate, and any saves the child leaves open,
                    // before the next sibling draws.
                    val count = canvas.save()
                    canvas.translate(it.frame.left.toFloat(), it.frame.top.toFloat())
                    it.draw(canvas, adjustedRect)
                    canvas.restoreToCount(count)
                }
            }
        }
    }

    open fun handleClick(point: Point) : ClickedComponent? {
        // Reversed order gives the most recently added overlapping child the first chance; once a
        // child returns a result, the remaining children are not asked.
        return children.reversed().fold(null as ClickedComponent?) { acc, child ->
            acc ?: if (child.frame.contains(point.offsettedPoint(-frame.left, -frame.top))) {  //rough check if contained
                child.handleClick(point.offsettedPoint(-frame.left, -frame.top))
            } else {
                null
            }
        }
    }

    open fun cleanUp() {
        children.forEach { it.cleanUp() }
        children = emptyList()
    }

    fun addChild(component: ContrarianComponent) {
        // Builds a new list, so the order of addChild calls sets the order of layout and drawing,
        // and the reverse order of hit testing.
        children = children + component
    }

}
