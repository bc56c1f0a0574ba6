/*
 * Shows one post-it by keeping the item and rendering its content through the MarkdownView child
 * with id markdown_view.
 */
package com.evviren.nyarchives.ui.main.frontPage

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.frontPage.PostIt
import com.evviren.nyarchives.ui.view.MarkdownView

/**
 * Displays a single post-it view on the home page.
 */
class PostItView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    private var postIt: PostIt? = null

    fun configure(postItItem: PostIt) {
        this.postIt = postItItem
        // Without this child in the layout, the parse call below fails with a null pointer.
        val markdown = this.findViewById<MarkdownView>(R.id.markdown_view)
        markdown.parse(postItItem.content)
    }
}
