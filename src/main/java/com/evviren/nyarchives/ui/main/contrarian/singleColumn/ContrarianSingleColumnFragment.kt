/*
 * Shows one column of a page in a single scroll view. showForColumn stores the page name, column
 * name and optional article id in the arguments and pushes a new instance onto the current section
 * navigator. onViewCreated configures the model once. Every decodedColumn update passes the
 * column, layout rules, article id and spinner to the scroll view. Only taps that carry a link are
 * acted on.
 */
package com.evviren.nyarchives.ui.main.contrarian.singleColumn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelProviders

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.textParser.span.LinkSpan
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.view.LoadingSpinner

import java.lang.ref.WeakReference

/**
 * One column of a page in a single readable column, scrolled to the chosen article.
 */
class ContrarianSingleColumnFragment : Fragment() {

    companion object {
        private const val PageNameKey = "PageNameKey"
        private const val ColumnKey = "ColumnKey"
        private const val ArticleIdKey = "ArticleIdKey"

        /**
         * Does nothing when no navigator is current or its reference has been cleared.
         */
        fun showForColumn(pageName: String, column: NewsStyle.Column, articleId: String?) {
            val fragment = ContrarianSingleColumnFragment()
            fragment.arguments = Bundle().apply {
                putString(PageNameKey, pageName)
                // The column is stored by its name and turned back into a Column with
                // forColumnName in onViewCreated.
                putString(ColumnKey, column.column)
                // A null article id is stored as null and reaches the scroll view as null.
                putString(ArticleIdKey, articleId)
            }
            SectionNavigationFragment.currentNavigator?.get()?.push(fragment)
        }
    }

    private lateinit var model: ContrarianSingleColumnModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.contrarian_single_column_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scrollView = view.findViewById<ContrarianSingleColumnScrollView>(R.id.single_column_scroll_view)
        val spinner = view.findViewById<LoadingSpinner>(R.id.loading_spinner)
        val articleId = arguments?.getString(ArticleIdKey)
        // Taps without a link are ignored here.
        scrollView.onItemClick = { clicked ->
            clicked.link?.let { link ->
                Analytics.reportLinkInAticleClicked(articleId ?: "", link)
                LinkSpan(link).onClick(scrollView)
            }
        }

        // The model outlives the view, so a rebuilt view re-observes a column that is already
        // decoded.
        model = ViewModelProviders.of(this, AndroidViewModelFactory.getInstance(requireActivity().application))
                .get(ContrarianSingleColumnModel::class.java)
        model.decodedColumn.observe(viewLifecycleOwner, Observer { column ->
            scrollView.configure(column, model.contrarianLayoutRules, articleId, WeakReference(spinner))
        })
        // The configured flag keeps a rebuilt view from configuring the model again. The !! calls
        // throw when the fragment was not made through showForColumn or when the stored name
        // matches no column.
        if (!model.configured) {
            model.configure(arguments?.getString(PageNameKey)!!,
                    NewsStyle.Column.forColumnName(arguments?.getString(ColumnKey)!!)!!)
        }
    }
}
