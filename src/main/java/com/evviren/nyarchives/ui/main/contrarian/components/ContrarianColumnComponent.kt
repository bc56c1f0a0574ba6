/*
 * Groups an optional title and its separator with one ContrarianArticleComponent per article. They
 * are added as children in that order, so the base class layout stacks them top to bottom. A click
 * inside the column always yields a result. A hit on an article is rewritten to name this column
 * and carry the article's id, other child hits pass through unchanged, and any other point inside
 * frame yields a bare ClickedComponent for this column.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Point
import android.view.View
import com.evviren.nyarchives.extensions.contains
import com.evviren.nyarchives.ui.main.contrarian.parser.DecodedColumn
import java.lang.ref.WeakReference

class ContrarianColumnComponent(
        view: WeakReference<View>,
        val column: DecodedColumn,
        alwaysShowArticles: Boolean = false) : ContrarianComponent(view) {

    private val titleComponent: ContrairanTextComponent?
    private val titleSeperatorComponent: ContrarianSeperatorComponent?
    val columnId get() = column.id
    private var articleComponents: List<ContrarianArticleComponent>

    init {

        if (column.title != null) {
            this.titleComponent = ContrairanTextComponent(view, column.title)
            addChild(titleComponent)

            this.titleSeperatorComponent = ContrarianSeperatorComponent(view, column.titleSeparatorWidth)
            addChild(titleSeperatorComponent)
        } else {
            this.titleComponent = null
            this.titleSeperatorComponent = null
        }

        this.articleComponents = column.articles.map {
            ContrarianArticleComponent(view, it, alwaysShowArticles)
        }

        articleComponents.forEach { addChild(it) }
    }

    /**
     * Here frame and point share the parent's coordinates, because the base class passes points to
     * its children that way.
     */
    override fun handleClick(point: Point): ClickedComponent? {
        return (super.handleClick(point) ?:
                if (frame.contains(point)) {
                    ClickedComponent(this, null)
                } else {
                    null
                })?.also {
            //Set the article id
            if (it.component is ContrarianArticleComponent) {
                return ClickedComponent(this, null, it.articleId)
            }
        }
    }

}
