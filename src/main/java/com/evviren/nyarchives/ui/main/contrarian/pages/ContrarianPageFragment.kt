/*
 * Shows one newspaper page. The page's view model is configured with the title argument. Each
 * articles update reconfigures ArticleScrollView with the columns, layout rules, column order,
 * spinner and a pagination callback. A pagination raises currentPagination by one and posts an
 * AddPaginationRunnable, and the first load is posted the same way with no column. onItemClick
 * routes taps, and onDestroyView tears down the scroll view and cancels article decoding.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages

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
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.evviren.nyarchives.textParser.span.LinkSpan
import com.evviren.nyarchives.ui.main.contrarian.ArticleScrollView
import com.evviren.nyarchives.ui.main.contrarian.ContrarianModel
import com.evviren.nyarchives.ui.main.contrarian.components.ClickedComponent
import com.evviren.nyarchives.ui.main.contrarian.components.ContrarianColumnComponent
import com.evviren.nyarchives.ui.main.contrarian.singleColumn.ContrarianSingleColumnFragment
import com.evviren.nyarchives.ui.view.LoadingSpinner

import java.lang.ref.WeakReference

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * One page of the newspaper: its columns laid out side by side, more articles of a column as the
 * reader reaches its bottom, and taps that open a link or the single-column reader.
 */
class ContrarianPageFragment : Fragment(), KoinComponent {

    companion object {
        private const val PageTitleKey = "PageTitle"

        /** Articles a column shows at first; one more comes each time its bottom is reached. */
        const val FirstPagination = 3

        /**
         * The title travels in the arguments, so a fragment recreated by the fragment manager
         * still knows its page.
         */
        fun loadPage(pageTitle: String): Fragment {
            val fragment = ContrarianPageFragment()
            fragment.arguments = Bundle().apply { putString(PageTitleKey, pageTitle) }
            return fragment
        }
    }

    interface ContrarianPagePagination {
        fun addPagination(column: NewsStyle.Column)
    }

    /**
     * The count rises at once, while the work runs later on the view's queue. If the view is
     * already gone, nothing is posted but the count has still risen.
     */
    internal class OnContrarianPagePagination(val fragment: ContrarianPageFragment) : ContrarianPagePagination {
        override fun addPagination(column: NewsStyle.Column) {
            fragment.currentPagination += 1
            fragment.view?.post(AddPaginationRunnable(this, column))
        }
    }

    internal lateinit var viewModel: ContrarianPageViewModel
    /**
     * Starts at FirstPagination (3) and rises by one per addPagination, so it is 5 after two
     * calls.
     */
    var currentPagination = FirstPagination
    /** The pagination that the last refresh was run for. */
    var lastNumber = 0
    val deeplinkingHandler: DeeplinkingManager = get()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.contrarian_page_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scrollView = view.findViewById<ArticleScrollView>(R.id.article_scroll_view)
        val spinner = view.findViewById<LoadingSpinner>(R.id.loading_spinner)
        // The scroll view gets the model scoped to the parent fragment. That is the instance the
        // parent itself gets when it asks ViewModelProviders with itself as owner.
        parentFragment?.let {
            scrollView.setContrarianViewModel(ViewModelProviders.of(it).get(ContrarianModel::class.java))
        }
        scrollView.onItemClick = { onItemClick(it) }

        // The application factory lets the view model be constructed with the Application.
        viewModel = ViewModelProviders.of(this, AndroidViewModelFactory.getInstance(requireActivity().application))
                .get(ContrarianPageViewModel::class.java)
        // The !! throws if the fragment was made without loadPage's title argument.
        viewModel.configure(arguments?.getString(PageTitleKey)!!)
        // Every update rebuilds the scroll view's content with a fresh pagination callback holding
        // this fragment.
        viewModel.articles.observe(viewLifecycleOwner, Observer { columns ->
            scrollView.configure(columns, viewModel.contrarianLayoutRules, viewModel.columnOrder,
                    WeakReference(spinner), OnContrarianPagePagination(this))
        })

        // The first load is a pagination from none to FirstPagination articles a column; an
        // article link is handled once it is done.
        view.post(AddPaginationRunnable(OnContrarianPagePagination(this), null))
    }

    private fun onItemClick(clicked: ClickedComponent) {
        // This is null unless the tapped component is a column component.
        val column = (clicked.component as? ContrarianColumnComponent)?.columnId
        val link = clicked.link
        // The first matching case wins. A link inside an article opens the link, not the reader.
        // An article in a column opens the single-column reader at that article. A column alone
        // opens the reader with no article.
        when {
            link != null -> {
                Analytics.reportLinkInAticleClicked(clicked.articleId ?: "", link)
                // A tap arriving after the view is destroyed is ignored.
                view?.let { LinkSpan(link).onClick(it) }
            }
            column != null && clicked.articleId != null -> {
                Analytics.reportArticleClicked(clicked.articleId)
                ContrarianSingleColumnFragment.showForColumn(viewModel.pageName, column, clicked.articleId)
            }
            column != null -> {
                Analytics.reportColumnClicked(column.column)
                ContrarianSingleColumnFragment.showForColumn(viewModel.pageName, column, null)
            }
        }
    }

    override fun onDestroyView() {
        // Runs before super so the scroll view is still reachable through view.
        view?.findViewById<ArticleScrollView>(R.id.article_scroll_view)?.destroying()
        // Only a decode that exists is cancelled, so work started for this view stops with it.
        viewModel.articleDecoder?.cancel()
        super.onDestroyView()
    }
}
