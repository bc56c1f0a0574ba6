/*
 * Lays out and draws decoded news columns side by side inside a scrolling view, and asks for more
 * content when a column's bottom scrolls into view. configure stores the columns and rules, picks
 * a layout engine from the column layout rule, builds one ContrarianColumnComponent per column,
 * and requests layout; onMeasure then gives each new width to the engine. Once the engine reports
 * complete, draw paints each component at its frame with dividers between neighbours and hides the
 * loading spinner. Scrolling calls addPagination once per open gate; draw (while the spinner was
 * visible) and taps reopen it.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.contrarian.style.ContrarianLayoutRules
import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.extensions.contains
import com.evviren.nyarchives.ui.main.contrarian.components.ClickedComponent
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianColumnComponent
import com.evviren.nyarchives.ui.main.contrarian.layouts.Full3ColumnLayoutEngine
import com.evviren.nyarchives.ui.main.contrarian.layouts.Full4ColumnLayoutEngine
import com.evviren.nyarchives.ui.main.contrarian.layouts.StandardLayoutEngine
import com.evviren.nyarchives.ui.main.contrarian.pages.ContrarianPageFragment
import com.evviren.nyarchives.ui.main.contrarian.parser.DecodedColumn
import com.evviren.nyarchives.ui.view.LoadingSpinner
import com.evviren.nyarchives.utils.DisplayUtils

import java.lang.ref.WeakReference

import org.jetbrains.anko.AnkoLogger
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class ArticleScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : ContrarianScrollView(context, attrs, defStyleAttr), AnkoLogger,
    KoinComponent {
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * When null, the toolbar updates from touches, scrolls and taps are skipped.
     */
    private var contrarianFragmentViewModel: ContrarianModel? = null
    var columnMap = mapOf<NewsStyle.Column, DecodedColumn>()

    lateinit var layoutRules: ContrarianLayoutRules
    lateinit var columnOrder: List<NewsStyle.Column>

    /**
     * Width last handed to the layout engine; configure resets it to 0 so the next onMeasure lays
     * out again even at an unchanged width.
     */
    var lastWidth = 0
    var columnComponents: List<ContrarianColumnComponent> =
        emptyList()
    private var layoutEngine: StandardLayoutEngine? =
        null
    private var loading: WeakReference<LoadingSpinner>? =
        null

    private var pagePagination: ContrarianPageFragment.ContrarianPagePagination? =
        null
    /**
     * Lets checkColumnsBottomHeight send one pagination request; cleared when a request is sent,
     * set again by draw or findComponentClicked.
     */
    private var canAddPagination = true
    /**
     * Column whose bottom last triggered pagination, so that column cannot trigger again until
     * draw clears it.
     */
    private var lastBottomDetected: NewsStyle.Column? = null

    private fun init(attrs: AttributeSet?, defStyle: Int) {
    }

    /**
     * False until a layout engine exists and reports isComplete; draw adds nothing over the base
     * drawing before then.
     */
    fun isDoneMeasuring(): Boolean {
        return layoutEngine?.isComplete ?: false
    }

    fun destroying() {
        layoutEngine?.cancel()
        columnComponents.forEach { it.cleanUp() }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // canScrollVertically(-1) is false at the very top, where the toolbar is hidden.
        if (!this.canScrollVertically(-1)) {
            contrarianFragmentViewModel?.setShowContrarianToolBar(false)
        }
        checkColumnsBottomHeight()
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_UP) {
                // On press and release the toolbar is shown when scrolled down at all and hidden
                // at the top.
                contrarianFragmentViewModel?.setShowContrarianToolBar(scrollY > 0)
            }
        }
        return super.onTouchEvent(ev)
    }

    fun setContrarianViewModel(viewModel: ContrarianModel) {
        contrarianFragmentViewModel = viewModel
    }

    fun configure(
        columnMap: Map<NewsStyle.Column, DecodedColumn>,
        layoutRules: ContrarianLayoutRules,
        columnOrder: List<NewsStyle.Column>,
        loading: WeakReference<LoadingSpinner>,
        pagePagination: ContrarianPageFragment.ContrarianPagePagination
    ) {
        this.columnMap = columnMap
        this.layoutRules = layoutRules
        this.columnOrder = columnOrder
        this.loading = loading
        this.pagePagination = pagePagination

        // The spinner stays visible until the first draw after layout completes.
        loading.get()?.visibility = VISIBLE

        // Column3Full and Column4Full get their own engines; every other rule uses
        // StandardLayoutEngine.
        layoutEngine = when (layoutRules.layoutRule) {
            ContrarianLayoutRules.ColumnLayout.Column3Full -> Full3ColumnLayoutEngine(this)
            ContrarianLayoutRules.ColumnLayout.Column4Full -> Full4ColumnLayoutEngine(this)
            else -> {
                StandardLayoutEngine(this)
            }
        }

        buildColumns()
        // Forces onMeasure to lay out the new columns even if the width has not changed.
        lastWidth = 0
        requestLayout()
    }

    fun checkColumnsBottomHeight() {
        columnComponents.forEach {
            // Frame bottom minus the viewport bottom in content coordinates; e.g. bottom 2000,
            // height 800, scrollY 1300 gives -100, so that column's end is on screen.
            val remaining = (it.frame.bottom - (height + scrollY))
            if (canAddPagination && remaining <= 0) {
                if (lastBottomDetected != null && lastBottomDetected == it.columnId) {
                    // Only skips this column; the loop goes on with the next one.
                    return@forEach
                }
                lastBottomDetected = it.columnId
                canAddPagination = false
                pagePagination?.addPagination(it.columnId)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Nothing to lay out.
        if (columnMap.size == 0) return

        // No width yet, or the width is unchanged.
        if (measuredWidth == 0 || measuredWidth == lastWidth) return

        // Rotating from 1080 to 1920 lays out again; a repeated measure at 1080 does not.
        layoutEngine?.doLayout(measuredWidth)
        lastWidth = measuredWidth
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        // Only draw once layout is complete.
        if (canvas != null && isDoneMeasuring()) {
            // Visible area in content coordinates, handed to every component with the canvas.
            val canvasRect = Rect(scrollX, scrollY, scrollX + measuredWidth, scrollY + measuredHeight)
            val paint = Paint()
            val displayUtils: DisplayUtils = get()
            // Engine scale, or 1 when there are no metrics, used to size the 1dp divider stroke.
            val scale = layoutEngine?.metrics?.scale ?: 1f
            columnComponents.forEachIndexed { i, drawable ->
                val j = i + 1

                // Saving and translating lets each component draw relative to its frame's top
                // left; restoreToCount undoes this before the next component.
                val stack = canvas.save()
                canvas.translate(drawable.frame.left.toFloat(), drawable.frame.top.toFloat())
                drawable.draw(canvas, canvasRect)

                // Dividers go only between a column and the next one, so the last column gets
                // none.
                if (j <= columnComponents.lastIndex) {
                    if (!drawable.column.ignoreColumnDivider) {
                        // Half the gap to the next column; e.g. width 300 and next left 40 px past
                        // this column's right edge gives 20, so x is 320 from this column's left.
                        val spaceBetween =
                            (columnComponents[j].frame.left - drawable.frame.left - drawable.frame.width()) / 2
                        val x = spaceBetween + drawable.frame.width()
                        if (ContrarianTheme.isDarkMode())
                            paint.color =
                                this.context?.resources?.getColor(R.color.dark_mode_display_color)!!
                        else
                            paint.color = Color.BLACK
                        paint.strokeWidth = displayUtils.convertDpToPixelsFloat(1f, scale)
                        // The line spans the whole content height, not just the viewport.
                        canvas.drawLine(x.toFloat(), 0f, x.toFloat(), contentSize.height.toFloat(), paint)
                    }
                }
                canvas.restoreToCount(stack)
            }
            // The first complete draw with the spinner showing hides it and reopens pagination for
            // every column.
            loading?.get()?.let {
                if (it.visibility == VISIBLE) {
                    loading?.get()?.visibility = GONE
                    canAddPagination = true
                    lastBottomDetected = null
                }
            }
        }
    }

    /**
     * Columns missing from columnMap are skipped, so there may be fewer components than entries in
     * columnOrder; the rest keep its order.
     */
    private fun buildColumns() {
        val columnComponents =
            ArrayList<ContrarianColumnComponent>()
        columnOrder.forEach {
            val newsComponent = columnMap[it]?.let { column ->
                ContrarianColumnComponent(WeakReference(this), column)
            }
            newsComponent?.let { cd ->
                columnComponents.add(cd)
            }
        }
        this.columnComponents = columnComponents.toList()
    }

    /**
     * first throws when no frame holds the point; the catch leaves the result null. The toolbar is
     * hidden and pagination reopened on every tap.
     */
    override fun findComponentClicked(point: Point): ClickedComponent? {
        contrarianFragmentViewModel?.setShowContrarianToolBar(false)
        var clicked: ClickedComponent? = null
        try {
            clicked = columnComponents.first { it.frame.contains(point) }
                .handleClick(point)
        } catch (e: Exception) {
            // No column at this point, or the click could not be handled.
        }
        canAddPagination = true
        return clicked
    }
}
