/*
 * Holds the state for one contrarian page. configure picks the page by name, and refresh loads the
 * layout rules, style and articles in the background. refresh then picks which articles each
 * column shows for a pagination, decodes them and publishes the per-column result through
 * articles. The loaded list is cached in _foundArticles for later refreshes. configure must run
 * before refresh, and a published result must exist before retrieveSpecificArticleById.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages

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
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi

internal class ContrarianPageViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var contrarianPage: ContrarianPage
    lateinit var style: NewsStyle
    lateinit var contrarianLayoutRules: ContrarianLayoutRules

    val articles: MutableLiveData<Map<NewsStyle.Column, DecodedColumn>> = MutableLiveData()

    var articleDecoder: ArticleDecoder? = null

    var _foundArticles: List<NewsArticle> = listOf()

    /**
     * False until a decode result with at least one column has been published.
     */
    val configured: Boolean
        get() {
            val columnCount = articles.value?.size ?: 0

            return columnCount > 0
        }

    val columnOrder: List<NewsStyle.Column>
        get() = listOf(NewsStyle.Column.Left, NewsStyle.Column.Center,
                NewsStyle.Column.Right, NewsStyle.Column.Fourth,
                NewsStyle.Column.Fifth, NewsStyle.Column.Sixth)

    val pageName: String
        get() = contrarianPage.title


    /**
     * Throws DataNotFoundError for an unknown name and leaves contrarianPage unset.
     */
    fun configure(page: String) {
        val foundPage = ContrarianPage.named(page)

        if (foundPage != null) {
            contrarianPage = foundPage
        } else {
            throw DataNotFoundError()
        }
    }

    fun refresh(currentPagination: Int, lastBottomDetected: NewsStyle.Column? = null): Promise<Unit, Exception> {
        val deferredRoot = deferred<Unit, Exception>()

        // Cancels a decode still running from an earlier refresh before this one starts its own.
        articleDecoder?.cancel()
        articleDecoder = null

        // Set in the background step and read in successUi; if it stays false, the published
        // columns are left unchanged.
        var dispatchArticles = false

        loadStyleAndArticles().bind { foundArticles ->
            val columnCount = contrarianLayoutRules.columnCount

            val articles: MutableList<NewsArticle> = mutableListOf()

            // With one column or none, no articles are selected and the decoder receives an empty
            // list.
            if (columnCount > 1) {
                for (idx in 0..columnCount - 1) {
                    // Columns are taken in enum declaration order by index, so columnCount cannot
                    // exceed the number of NewsStyle.Column values.
                    val foundColumn = NewsStyle.Column.values()[idx]


                    val foundColumnArticles = foundArticles.filter { article ->
                        article.column.equals(foundColumn.column, ignoreCase = true)
                    }

                    val shouldRetrieveMoreArticles = hasMoreArticles(foundColumnArticles.size, foundColumn.column, currentPagination, lastBottomDetected)

                    if (shouldRetrieveMoreArticles){
                        dispatchArticles = true
                    }

                    // Each column adds at most currentPagination articles; for example, 5 matching
                    // articles with pagination 3 add the first 3.
                    articles.addAll(foundColumnArticles.take(currentPagination))
                }

                // When no column can show more, the decoder gets an empty list and its result is
                // not published.
                if (!dispatchArticles) {
                    articles.clear()
                }
            }

            val decoder = ArticleDecoder(articles.toList(), style, page = contrarianPage, columnCount = contrarianLayoutRules.columnCount)
            articleDecoder = decoder

            decoder.doDecode(getApplication<Application>())
        }.successUi { result ->
            if (dispatchArticles){
                // Only a refresh that found more articles replaces the published columns; the
                // returned promise resolves either way.
                articles.value = result
            }

            deferredRoot.resolve()
        }.fail { error ->
            Analytics.reportError("page view model", error.message
                    ?: error.toString())
            // Callers get a generic message, and the underlying error goes only to Analytics.
            deferredRoot.reject(Exception("Error while preparing Contrarian Articles"))
        }

        return deferredRoot.promise
    }

    /**
     * Always true when lastBottomDetected is null. Otherwise, only the detected column counts, and
     * only when it holds at least currentPagination articles, so that the new pagination shows one
     * more. For example, 3 articles with pagination 3 gives true.
     */
    fun hasMoreArticles(columnArticlesSize: Int, columTitle: String, currentPagination: Int, lastBottomDetected: NewsStyle.Column?): Boolean {
        return (columnArticlesSize >= currentPagination &&
                (lastBottomDetected == null || columTitle.equals(lastBottomDetected?.column, true))) ||
        (lastBottomDetected == null && columnArticlesSize <= currentPagination)
    }

    /**
     * The first call sets contrarianLayoutRules and style, which refresh then reads. If a page
     * yields no articles, the cache stays empty and every refresh reloads from the start.
     */
    fun loadStyleAndArticles(): Promise<List<NewsArticle>, Exception> {
        if (_foundArticles.isEmpty()) {
            return task {
                contrarianLayoutRules = ContrarianLayoutRules(contrarianPage.layout)

                if (contrarianPage.styleName != null) {
                    // Hyphens become underscores before the lookup, so "a-b" looks up "a_b";
                    // without a style name, style stays unset.
                    style = NewsStyle.forPage(contrarianPage.styleName!!.replace("-", "_"), getApplication())
                }

                _foundArticles = NewsArticle.articlesForPage(contrarianPage.contentfulId)

                _foundArticles
            }
        } else {
            return task {
                _foundArticles
            }
        }
    }

    fun retrieveSpecificArticleById(articleId: String): NewsArticle? {
        var article: NewsArticle? = null

        // Throws if articles has never been set and returns null when no columns are published;
        // otherwise it searches the current decoder's articles, ignoring case.
        if (articles.value!!.size > 0) {
            val candidates = articleDecoder?.articles!!
            article = candidates.find { article -> article.articleId.equals(articleId, true) }
        }

        return article
    }
}
