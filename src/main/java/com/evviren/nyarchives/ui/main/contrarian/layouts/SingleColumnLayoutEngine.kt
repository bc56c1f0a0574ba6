/*
 * Lays out one decoded column: a background task computes metrics from the layout rules and
 * measures the column component, then the UI thread builds its article views and sizes the scroll
 * view. configure must run before doLayout, because both values it stores are lateinit. The view
 * is held weakly, and cancel stops a pending measurement and clears the promise.
 */
package com.evviren.nyarchives.ui.main.contrarian.layouts

import android.graphics.Point
import android.graphics.Rect
import android.util.Size
import android.view.View

import com.evviren.nyarchives.data.contrarian.style.ContrarianLayoutRules
import com.evviren.nyarchives.data.contrarian.style.ContrarianMetrics
import com.evviren.nyarchives.ui.main.contrarian.components.ArticleMetrics
import com.evviren.nyarchives.ui.main.contrarian.parser.DecodedColumn
import com.evviren.nyarchives.ui.main.contrarian.singleColumn.ContrarianSingleColumnScrollView

import java.lang.ref.WeakReference

import nl.komponents.kovenant.CancelException
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi

class SingleColumnLayoutEngine(view: ContrarianSingleColumnScrollView) {

    // References
    val ourView = WeakReference(view)

    // Metrics
    private lateinit var metrics: ContrarianMetrics
    private lateinit var layoutRules: ContrarianLayoutRules

    // Promises
    private var measuringPromise : Promise<Int, Exception>? = null
    /**
     * True only once the latest measurement has succeeded; false while it is pending, after it
     * fails and after cancel.
     */
    val isComplete : Boolean get() = measuringPromise?.isSuccess() ?: false

    // Data
    private lateinit var column: DecodedColumn
    private var articleViews: List<View> = emptyList()

    fun configure(decodedColumn: DecodedColumn, rules: ContrarianLayoutRules) {
        this.column = decodedColumn
        this.layoutRules = rules
    }

    fun cancel() {
        measuringPromise?.let { Kovenant.cancel(it, CancelException()) }
        measuringPromise = null
    }

    // Layout
    fun doLayout(width: Int) {
        // Views from the previous pass are removed first, so repeated layouts don't stack copies.
        ourView.get()?.let {
            for (articleView in articleViews) {
                it.removeView(articleView)
            }
        }

        measuringPromise = task {
            // If the view has been collected, this throws CancelException, so the promise fails
            // instead of laying out.
            val articleScrollView = ourView.get() ?: throw CancelException()
            metrics = layoutRules.calculateForSingleColumn(column.id, width)

            val articleMetrics = ArticleMetrics(metrics.columnCount, metrics.singeColumnWidth, metrics.spacing)
            // Without a column component the height falls back to 0.
            val columnHeight = articleScrollView.columnComponent?.layout(metrics.scale, metrics.singeColumnWidth, articleMetrics) ?: 0
            // The frame is inset by one spacing at the top and left: with spacing 16, width 300
            // and height 900 it becomes (16, 16, 316, 916).
            articleScrollView.columnComponent?.frame = Rect(metrics.spacing, metrics.spacing, metrics.spacing + articleMetrics.width, metrics.spacing + columnHeight)
            columnHeight

        } successUi {
            val articleScrollView = ourView.get() ?: throw CancelException()
            val columnComponent = articleScrollView.columnComponent ?: throw CancelException()

            // Views are placed at the top-left corner of the frame the task computed.
            articleViews = columnComponent.createViews(Point(columnComponent.frame.left, columnComponent.frame.top))

            // Set the scroll view's content size:
            articleScrollView.contentSize = Size(articleScrollView.measuredWidth, it)
            articleScrollView.invalidate()

            articleScrollView.updateScrollPosition()

        } fail {
            throw IllegalStateException("$it")
        }
    }
}
