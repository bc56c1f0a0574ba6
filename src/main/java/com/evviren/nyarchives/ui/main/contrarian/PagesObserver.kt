/*
 * On a new page list, refreshes the menu titles, gives the pager adapter the pages and notifies
 * it, then posts SelectPageRunnable so the page is selected after the pager has taken the new
 * pages.
 */
package com.evviren.nyarchives.ui.main.contrarian

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evviren.nyarchives.R

class PagesObserver(val fragment: ContrarianFragment) : Observer<List<PageInfo>> {
    override fun onChanged(list: List<PageInfo>?) {
        val recyclerView = fragment.requireView().findViewById(R.id.contrarian_menu) as RecyclerView
        (recyclerView.adapter as? ContrarianMenuAdapter)?.updateTitles(
            fragment.viewModel.createPageTitles(
                fragment.context!!
            )
        )

        val viewPager = fragment.requireView().findViewById(R.id.contrarianPager) as ViewPager
        (viewPager.adapter as? ContrarianFragmentPagerAdapter)?.apply {
            // A null list clears the pager to no pages.
            pages = list ?: listOf()
            notifyDataSetChanged()
        }

        fragment.view?.post(
            SelectPageRunnable(
                this
            )
        )
    }
}
