/*
 * Scroll view that draws one decoded column as a tree of components instead of child views.
 * configure stores the column and rules, shows the loading spinner, builds a layout engine and the
 * root column component, and requests layout. onMeasure lays the column out whenever the width
 * changes. draw paints only once the engine reports completion and then hides the spinner. Clicks
 * are resolved against the component tree.
 */
package com.evviren.nyarchives.ui.main.contrarian.singleColumn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.evviren.nyarchives.data.contrarian.style.ContrarianLayoutRules
import com.evviren.nyarchives.ui.main.contrarian.ContrarianScrollView
import com.evviren.nyarchives.ui.main.contrarian.components.ClickedComponent
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianArticleComponent
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianColumnComponent
import com.evviren.nyarchives.ui.main.contrarian.layouts.SingleColumnLayoutEngine
import com.evviren.nyarchives.ui.main.contrarian.parser.DecodedColumn
import com.evviren.nyarchives.ui.view.LoadingSpinner
import java.lang.ref.WeakReference

class ContrarianSingleColumnScrollView : ContrarianScrollView {
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private lateinit var layoutRules: ContrarianLayoutRules
    private lateinit var decodedColumn: DecodedColumn
    /**
     * Held weakly so that this view does not keep the spinner alive; it is shown on configure and
     * hidden after a completed draw.
     */
    private var loadingSpinner: WeakReference<LoadingSpinner>? = null
    private var layoutEngine: SingleColumnLayoutEngine? = null
    var columnComponent: ContrarianColumnComponent? = null
        private set

    /**
     * Width of the last layout pass; layout reruns only when the measured width differs, e.g.
     * measuring 1080 twice lays out once.
     */
    private var lastWidth = 0;
    /**
     * Content id of the article to jump to, consumed by updateScrollPosition.
     */
    private var articleToScrollTo: String? = null

    /**
     * False until configure has created an engine and that engine reports completion.
     */
    private fun isDoneMeasuring() = layoutEngine?.isComplete ?: false

    fun configure(column: DecodedColumn, rules: ContrarianLayoutRules, visibleArticle: String?, loadingSpinner: WeakReference<LoadingSpinner>) {
        decodedColumn = column
        layoutRules = rules
        this.loadingSpinner = loadingSpinner
        loadingSpinner.get()?.visibility = View.VISIBLE

        articleToScrollTo = visibleArticle

        // Each configure replaces any previous engine and root component.
        layoutEngine = SingleColumnLayoutEngine(this)
        layoutEngine!!.configure(decodedColumn, layoutRules)
        columnComponent = ContrarianColumnComponent(WeakReference(this), decodedColumn, true)

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Before configure there is nothing to lay out, so only the default measurement is kept.
        columnComponent ?: return

        // A zero width is never laid out and does not update lastWidth.
        if (measuredWidth != 0 && measuredWidth != lastWidth) {
            layoutEngine?.doLayout(measuredWidth)
            lastWidth = measuredWidth
        }
    }

    // Scrolls to the requested article once, then clears the request
    fun updateScrollPosition() {
        if (articleToScrollTo != null) {
            // Searches only the direct children of the root component, matching articles by
            // contentful id.
            val component = columnComponent?.children?.firstOrNull { it is ContrarianArticleComponent && it.article.contentfulId == articleToScrollTo}
            if (component != null) {
                scrollTo(0, component.frame.top)
            }
            // Cleared even when no match is found, so the jump is tried at most once.
            articleToScrollTo = null
        }
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        if (canvas != null && isDoneMeasuring() && columnComponent != null) {
            val stateBackup = canvas.save()
            // Visible area in content coordinates, built from the current scroll offset and the
            // view's size, and passed to the component tree with the canvas.
            val visibleRect = Rect(scrollX, scrollY, scrollX + measuredWidth, scrollY + measuredHeight)
            // Moves the origin to the root component's frame; restoreToCount later undoes this and
            // any canvas state the components left behind.
            canvas.translate(columnComponent!!.frame.left.toFloat(), columnComponent!!.frame.top.toFloat())
            columnComponent?.draw(canvas, visibleRect)
            canvas.restoreToCount(stateBackup)

            // Hidden on each completed draw; the spinner stays visible while layout is unfinished.
            loadingSpinner?.get()?.visibility = View.GONE
        }
    }

    override fun findComponentClicked(point: Point): ClickedComponent? {
        // Returns null when the view is not configured or when the component tree does not claim
        // the point.
        return columnComponent?.handleClick(point)
    }

}
