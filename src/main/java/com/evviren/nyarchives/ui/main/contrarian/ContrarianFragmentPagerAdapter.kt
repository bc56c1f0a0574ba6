/*
 * Supplies the ViewPager's fragments from a list of PageInfo entries, where each entry is either a
 * content page or a chart. getItem turns an entry into a ContrarianPageFragment loaded by title, a
 * Top40Fragment or a Top10Fragment. updatePageBackgroundAndHeader is called separately for the
 * visible page to switch ContrarianTheme and load that page's header image into a given ImageView.
 * The pages list is public and mutable, so callers can swap it while the adapter is in use.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.os.Parcelable
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.bumptech.glide.Glide
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.ui.main.contrarian.pages.ContrarianPageFragment
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.top10.Top10Fragment
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.top40.Top40Fragment

class ContrarianFragmentPagerAdapter(fragmentManager: FragmentManager, var pages: List<PageInfo> = emptyList()) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getCount() = pages.size

    /**
     * A content page is checked before the chart id, so an entry that has both opens the content
     * page.
     */
    override fun getItem(position: Int): Fragment {
        if (position < pages.size) {
            val pageInfo = pages[position]

            pageInfo.page?.let {
                return ContrarianPageFragment.loadPage(it.title)
            }
            val chartID = pageInfo.chartID
            if (chartID != null) {
                when (chartID) {
                    R.id.top40_menu_item -> return Top40Fragment()
                    R.id.top10_menu_item -> return Top10Fragment()
                }
            }
        }
        // An out-of-range position, an entry with neither field, or an unknown chart id all get an
        // empty Fragment instead of an exception.
        return Fragment()
    }

    /**
     * Saved state is discarded, so after a configuration change every page is rebuilt through
     * getItem rather than restored.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    /**
     * The page must be a valid index into pages, or the lookup throws; chart entries have no page
     * and fall back to the default theme and logo.
     */
    fun updatePageBackgroundAndHeader(page: Int, imageView: ImageView?) {
        val contrarianPage = pages[page].page
        val defaultIcon = R.drawable.contrarian_logo
        if (contrarianPage == null) {
            ContrarianTheme.setDefaultTheme()
            if (imageView != null) {
                Glide.with(imageView.context)
                        .load(defaultIcon)
                        .into(imageView)
            }
        }

        contrarianPage?.let {
            ContrarianTheme.changeTheme(PageTheme(it.backgroundImage, it.darkMode))

            if (imageView != null) {
                if (it.pageHeader != null) {
                    // If no asset matches the header id, nothing is loaded and the ImageView keeps
                    // whatever image it showed before.
                    Asset.withContentfulId(it.pageHeader!!)?.let {
                        Glide.with(imageView.context)
                                .load(it.url)
                                .into(imageView)

                    }
                } else {
                    Glide.with(imageView.context)
                            .load(defaultIcon)
                            .into(imageView)
                }
            }
        }
    }
}
