/*
 * Shows a page from ContentfulPageFragment under a clear toolbar titled with the FAQ string. Once
 * the view exists, the markdown view's style chooser is swapped for one that sets headings in
 * Roboto Bold.
 */
package com.evviren.nyarchives.ui.main.faq

import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.view.MarkdownView
import com.evviren.nyarchives.ui.view.contentfulPage.ContentfulPageFragment

class FAQFragment : ContentfulPageFragment(), NYStyledToolbar {

    override val toolbarStyle: ToolbarStyle get() {
        return ToolbarStyle.clearToolbarWithTitle(R.string.faq, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing context throws; if the font cannot be loaded, the markdown view keeps its
        // current chooser.
        ResourcesCompat.getFont(context ?: throw (NullPointerException()), R.font.roboto_bold)?.let {
            view.findViewById<MarkdownView>(R.id.mark_down_view).markdownStyleChooser =
                FAQStyleChooser(it)
        }
    }
}
