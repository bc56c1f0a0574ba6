/*
 * Hosts the newspaper: a ViewPager of pages under a horizontal menu, kept in step both ways. A
 * menu tap only moves the pager. Every page change calls selectPage, which marks the menu item and
 * updates the background and header. The model scoped to this fragment delivers pages to
 * PagesObserver and toolbar visibility to the menu fade, and ContrarianTheme reports themes to
 * PageThemeObserver. loadItems runs each time a view is created.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evviren.nyarchives.R

/**
 * The newspaper: the page menu over a pager of its pages and charts. The argument "PageKey" is
 * the 1-based page to show first.
 */
class ContrarianFragment : Fragment() {

    /**
     * Scoped to this fragment, so child pages that ask ViewModelProviders with this fragment as
     * owner get the same instance.
     */
    val viewModel: ContrarianModel by lazy { ViewModelProviders.of(this).get(ContrarianModel::class.java) }

    private val menuAdapter = ContrarianMenuAdapter()
    /**
     * Set in onViewCreated, so selectPage must not run before the view exists.
     */
    private lateinit var pagerAdapter: ContrarianFragmentPagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.contrarian_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pager = view.findViewById<ViewPager>(R.id.contrarianPager)
        pagerAdapter = ContrarianFragmentPagerAdapter(childFragmentManager)
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selectPage(position)
            }
        })

        val menu = view.findViewById<RecyclerView>(R.id.contrarian_menu)
        menu.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        menu.adapter = menuAdapter
        // Only the pager is moved here; the menu is marked when the pager's onPageSelected calls
        // selectPage.
        menuAdapter.itemClickedHandler = { position, _ -> pager.currentItem = position }

        viewModel.pages.observe(viewLifecycleOwner, PagesObserver(this))
        ContrarianTheme.observeTheme(viewLifecycleOwner, PageThemeObserver(this))
        viewModel.showToolBar.observe(viewLifecycleOwner, Observer { show ->
            // The menu slides over the top of the page while the reader is away from the top.
            menu.animate().cancel()
            if (show == true) {
                menu.animate().alpha(1f).setListener(ShowAnimationStartListener(menu))
            } else {
                menu.animate().alpha(0f).setListener(HideAnimationEndListener(menu))
            }
        })

        // Called on every view creation, including a view rebuilt over a model that already holds
        // pages.
        viewModel.loadItems()
    }

    /**
     * Marks the page in the menu and shows its theme and header.
     */
    fun selectPage(index: Int) {
        menuAdapter.selectItem(index, true)
        // The header image lives in the parent fragment's view; it is null when there is no parent
        // or its view is gone.
        val header = parentFragment?.view?.findViewById<ImageView>(R.id.imageViewplaces)
        pagerAdapter.updatePageBackgroundAndHeader(index, header)
    }

    fun checkContrarianTheme(theme: PageTheme) {
        menuAdapter.updateToDarkMode()
    }
}
