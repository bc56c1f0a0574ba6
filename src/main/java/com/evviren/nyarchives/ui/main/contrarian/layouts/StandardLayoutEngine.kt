/*
 * Lays out an article's columns side by side: a background task computes metrics, walks
 * columnComponents in order asking frameForColumn for each frame, measures each column and keeps
 * the lowest bottom. The UI thread then creates the article views and sets the content height to
 * that bottom. Subclasses override frameForColumn to move particular columns, and they rely on the
 * frames of earlier columns already being set. The view is held weakly.
 */
package com.evviren.nyarchives.ui.main.contrarian.layouts

import android.graphics.Point
import android.graphics.Rect
import android.util.Size
import android.view.View

import com.evviren.nyarchives.data.contrarian.style.ContrarianMetrics
import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.ui.main.contrarian.ArticleScrollView
import com.evviren.nyarchives.ui.main.contrarian.components.ArticleMetrics
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianColumnComponent

import java.lang.ref.WeakReference

import nl.komponents.kovenant.CancelException
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi

open class StandardLayoutEngine(view: ArticleScrollView) {

    // WeakReferences
    val ourView = WeakReference(view)

    // Metrics
    lateinit var metrics: ContrarianMetrics
        /**
         * Assigned on the background task in doLayout; reading it before that throws, because it
         * is lateinit.
         */
        private set

    // Promises
    private var measuringPromise : Promise<Int, Exception>? = null
    /**
     * True only once the latest measurement has succeeded.
     */
    val isComplete : Boolean get() = measuringPromise?.isSuccess() ?: false

    // Data
    private var articleViews: List<View> = emptyList()


    fun cancel() {
        measuringPromise?.let { Kovenant.cancel(it, CancelException()) }
        measuringPromise = null
    }

    fun doLayout(width: Int) {
        ourView.get()?.let {
            for (articleView in articleViews) {
                it.removeView(articleView)
            }
        }

        // Setup the column layouts:
        measuringPromise = task {
            val articleScrollView = ourView.get() ?: throw CancelException()
            metrics = articleScrollView.layoutRules.calculate(width)

            // The zero right edge makes the first column start one spacing from the left.
            var lastFrame = Rect(0, metrics.spacing, 0, 0)

            var bottom = 0

            articleScrollView.columnComponents.forEach {
                lastFrame = frameForColumn(it, lastFrame)

                // Only the center column splits into centerColumnCount sub-columns; every other
                // column gets one sub-column as wide as its frame.
                val articleMetrics = if (it.column.id == NewsStyle.Column.Center) {
                    ArticleMetrics(metrics.centerColumnCount, metrics.centerColumnWidth, metrics.spacing)
                } else {
                    ArticleMetrics(1, lastFrame.width(), metrics.spacing)
                }

                val columnHeight = it.layout(metrics.scale, articleMetrics.width, articleMetrics)
                // With top 10, column height 500 and spacing 10, the bottom becomes 520.
                lastFrame.bottom = lastFrame.top + columnHeight + metrics.spacing

                it.frame = lastFrame

                // Keeping the largest bottom makes the content tall enough for the longest column.
                bottom = if (lastFrame.bottom > bottom) lastFrame.bottom else bottom
            }
            bottom

        } successUi {
            val articleScrollView = ourView.get() ?: throw CancelException()

            articleViews = articleScrollView.columnComponents.flatMap { it.createViews(Point(it.frame.left, it.frame.top)) }

            // Set the scroll view's content size:
            articleScrollView.contentSize = Size(articleScrollView.measuredWidth, it)

        } fail {
            throw IllegalStateException("$it")
        }
    }

    open fun frameForColumn(column: ContrarianColumnComponent, lastFrame: Rect): Rect {
        val width = if (column.column.id == NewsStyle.Column.Center) metrics.centerColumnWidth else metrics.singeColumnWidth
        // Each frame starts one spacing to the right of the previous one, at the same top: with
        // spacing 10, a 200-wide column after the start frame spans 10 to 210, and a 400-wide one
        // after it spans 220 to 620. The bottom stays 0 until doLayout fills it in.
        return Rect(lastFrame.right + metrics.spacing, lastFrame.top, lastFrame.right + metrics.spacing + width, 0)
    }
}
