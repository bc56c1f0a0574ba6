/*
 * Loads and decodes the articles of one column of a named page and publishes the result as
 * LiveData. configure must run first: it resolves the page, stores the column and starts refresh.
 * refresh runs loadStyleAndArticles on a background task, which also sets the layout rules and
 * style. It then hands the articles to an ArticleDecoder and posts the first decoded column on the
 * UI thread.
 */
package com.evviren.nyarchives.ui.main.contrarian.singleColumn

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.DataNotFoundError
import com.evviren.nyarchives.data.NewsArticle
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.data.contrarian.style.ContrarianLayoutRules
import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.ui.main.contrarian.parser.ArticleDecoder
import com.evviren.nyarchives.ui.main.contrarian.parser.DecodedColumn
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi

class ContrarianSingleColumnModel(application: Application)
    : AndroidViewModel(application) {

    private lateinit var contrarianPage: ContrarianPage
    private lateinit var column: NewsStyle.Column

    val decodedColumn: MutableLiveData<DecodedColumn> = MutableLiveData()
    lateinit var contrarianLayoutRules: ContrarianLayoutRules
        private set

    private var articleDecoder: ArticleDecoder? = null;
    private lateinit var style: NewsStyle

    var configured = false
        private set

    fun configure(page: String, columnToDisplay: NewsStyle.Column) {
        // An unknown page name throws DataNotFoundError here, before the column is stored, so
        // configured stays false.
        contrarianPage = ContrarianPage.named(page) ?: throw DataNotFoundError()
        column = columnToDisplay

        configured = true

        refresh()
    }

    fun refresh() {
        // Cancels any decode left from an earlier refresh before a new one starts, so only the
        // latest refresh's decoder is kept.
        articleDecoder?.cancel()
        articleDecoder = null

        loadStyleAndArticles()
                .bind { articles ->
                    val decoder = ArticleDecoder(articles, style, contrarianPage)
                    // Kept so that the next refresh can cancel this decode.
                    articleDecoder = decoder
                    decoder.doDecode(getApplication())
                }
                .successUi {
                    // Runs on the UI thread, so the value is set directly; only the first entry of
                    // the decoder's result is shown.
                    decodedColumn.value = it.values.first()
                }
                .fail {
                    // Failures from loading or decoding end here and are reported with their
                    // message, or with the exception's text when there is no message.
                    Analytics.reportError("single column model", it.message ?: it.toString())
                }
    }

    /**
     * Runs on a Kovenant background task, so the layout rules and style are written from that
     * thread before the articles are returned.
     */
    fun loadStyleAndArticles(): Promise<List<NewsArticle>, Exception> {
        return task {
            contrarianLayoutRules = ContrarianLayoutRules(contrarianPage.layout)

            // Only a page with its own style name loads a style here
            contrarianPage.styleName?.let { styleName ->
                style = NewsStyle.forPage(styleName.replace("-", "_"), getApplication())
            }

            // Dashes in the style name become underscores before lookup, e.g. "a-b" is looked up
            // as "a_b"; the task resolves with the articles for the page's id and column.
            NewsArticle.articlesForPageAndColumn(
                    contrarianPage.contentfulId,
                    column.column)
        }
    }
}
