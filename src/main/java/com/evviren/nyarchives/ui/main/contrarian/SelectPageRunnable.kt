/*
 * Selects the one-based "PageKey" argument page, default 1, as a zero-based index in fragment and
 * pager; e.g. PageKey 3 selects item 2.
 */
package com.evviren.nyarchives.ui.main.contrarian

import androidx.viewpager.widget.ViewPager

import com.evviren.nyarchives.R

class SelectPageRunnable(val observer: PagesObserver) : Runnable {
    override fun run() {
        val targetPage = observer.fragment.arguments?.getInt("PageKey", 1) ?: 1
        observer.fragment.selectPage(targetPage - 1)
        observer.fragment.requireView()
            .findViewById<ViewPager>(R.id.contrarianPager).setCurrentItem(targetPage - 1, true)
    }
}
