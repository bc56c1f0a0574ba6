/*
 * Holds the list of pages for the contrarian section and whether its toolbar is shown, both as
 * LiveData. loadItems fills pages with the content pages first, then the Top 40 and Top 10 chart
 * entries. createPageTitles maps the same list to menu titles, so the menu and the pager stay in
 * the same order. Content-page titles are built from a JSON array of column titles. Highlighted
 * columns get a yellow background.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import androidx.annotation.IdRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.beust.klaxon.Klaxon
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class ContrarianModel : ViewModel() {
    val pages = MutableLiveData<List<PageInfo>>()
    private val showContrarianToolBar = MutableLiveData<Boolean>()

    val pageCount: Int
        get() {
            // Returns 0 until loadItems has set a value.
            return pages.value?.size ?: 0
        }

    val showToolBar: LiveData<Boolean>
        get() = showContrarianToolBar

    private var staticItemIndex: Map<Int, Int> = mutableMapOf()

    init {
        showContrarianToolBar.value = false
    }

    fun setShowContrarianToolBar(flag: Boolean) {
        showContrarianToolBar.value = flag
    }

    /**
     * Entries that produce no title are dropped, so the result can be shorter than pages.
     */
    fun createPageTitles(context: Context): List<CharSequence> {
        return pages.value?.map { pageInfo: PageInfo ->
            when {
                pageInfo.page != null -> extractPageTitle(pageInfo.page)
                pageInfo.chartID != null -> extactTitleForChart(context, pageInfo.chartID)
                else -> null
            }
        }?.filterNotNull() ?: emptyList<CharSequence>()
    }

    /**
     * Only the two chart menu ids have titles; any other id returns null and is filtered out by
     * createPageTitles.
     */
    private fun extactTitleForChart(context: Context, @IdRes chartId: Int): CharSequence? {
        return when (chartId) {
            R.id.top10_menu_item -> context.getString(R.string.top10)
            R.id.top40_menu_item -> context.getString(R.string.top40)
            else -> null
        }
    }

    /**
     * Columns are joined with three spaces and highlighted ones get a yellow background; for
     * example [{A,false},{B,true}] gives "A   B" with B in yellow. A null columnTitles gives an
     * empty string, and a failed parse gives an empty result.
     */
    fun extractPageTitle(page: ContrarianPage): CharSequence {
        var pageTitle: CharSequence = ""

        var spannableTitle = SpannableStringBuilder("")

        page.columnTitles?.let { titleJson ->
            // Parse the column titles json
            val titles = Klaxon().parseArray<PageTitle>(titleJson) ?: emptyList()

            for (title in titles) {
                val spannableSubTitle = SpannableStringBuilder(title.title)

                if (title.highlighted) {
                    spannableSubTitle.setSpan(BackgroundColorSpan(Color.YELLOW), 0, spannableSubTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                if (title != titles.last()) {
                    spannableSubTitle.append("   ")
                }

                spannableTitle.append(spannableSubTitle)
            }

            pageTitle = spannableTitle
        }

        return pageTitle
    }

    fun loadItems(): Promise<List<PageInfo>, Exception> {
        val promise = deferred<List<PageInfo>, Exception>()

        // ContrarianPage.pages() is read synchronously, so the promise is already resolved when it
        // is returned.
        val pages = ContrarianPage.pages().map {
            PageInfo(it, null)
        }.toMutableList()
        // The promise only receives the content pages; the two chart entries are appended
        // afterwards and appear in the LiveData but not in the resolved list.
        promise.resolve(pages.toList())

        pages.add(PageInfo(null, R.id.top40_menu_item))
        pages.add(PageInfo(null, R.id.top10_menu_item))
        // LiveData.value must be set on the main thread, so loadItems must be called from there.
        this@ContrarianModel.pages.value = pages

        return promise.promise
    }
}
