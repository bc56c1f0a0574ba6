package com.evviren.nyarchives.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.NYCustomizeToolbarFragment
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.search.SearchFragment

import java.lang.ref.WeakReference

/**
 * The navigator of one section: its toolbar and a stack of child fragments, the first of which is
 * [rootFragment]. Pushes and pops run at once, so the stack can be read right after them.
 */
open class SectionNavigationFragment : Fragment() {

    companion object {
        /** The navigator of the section on screen; MainFragment sets it when it shows a section. */
        var currentNavigator: WeakReference<SectionNavigationFragment>? = null
    }

    /** The first screen of the section, pushed when the navigator's view is first made. */
    var rootFragment: Fragment? = null

    /**
     * The layout: a Toolbar `navigation_bar` and a container `section_container` at least, with
     * the optional `search_button`, `now_playing_button` and `toolbar_text`. A section whose
     * navigator looks up more views overrides this with its own layout.
     */
    protected open val layoutId = R.layout.section_navigation_fragment

    lateinit var toolbar: Toolbar

    /** The stack of screens, bottom first; a headless fragment (Glide's) in the manager is none. */
    val screens: List<Fragment>
        get() = childFragmentManager.fragments.filter { it.id == R.id.section_container }

    /** The drawable of the toolbar's navigation icon: the menu icon at the root, else back. */
    var navigationId: Int = R.drawable.menu_icon

    /** The activity's fragment manager, for pagers shown inside the section. */
    val supportFragmentManager: FragmentManager?
        get() = activity?.supportFragmentManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.navigation_bar)
        toolbar.setNavigationOnClickListener(SectionNavigationClickListener(this))
        view.findViewById<View>(R.id.search_button)?.let {
            it.setOnClickListener(SectionSearchClickListener(this, it))
        }
        view.findViewById<View>(R.id.now_playing_button)?.setOnClickListener(SectionParentPlayerClickListener(this))
        val root = rootFragment
        if (screens.isEmpty() && root != null) {
            push(root)
        } else {
            updateToolbar()
        }
    }

    open fun push(fragment: Fragment) {
        // A sheet or dialog dismissed just before is still listed until its removal runs.
        childFragmentManager.executePendingTransactions()
        val transaction = childFragmentManager.beginTransaction()
        screens.lastOrNull()?.let { transaction.hide(it) }
        transaction.add(R.id.section_container, fragment).commitNow()
        updateToolbar()
    }

    /** Removes the screen on top and shows the one below it; the root stays. */
    open fun pop() {
        childFragmentManager.executePendingTransactions()
        val fragments = screens
        if (fragments.size < 2) return
        childFragmentManager.beginTransaction()
            .remove(fragments.last())
            .show(fragments[fragments.size - 2])
            .commitNow()
        updateToolbar()
    }

    /** Opens search over the section. */
    open fun setSearchButtonActions(view: View) {
        if (childFragmentManager.fragments.lastOrNull() !is SearchFragment) push(SearchFragment())
    }

    /** Dark search icon over light screens, light over dark ones. */
    fun changeSearchTheme(darkIcon: Boolean) {
        val color = if (darkIcon) R.color.black else R.color.white
        (view?.findViewById<View>(R.id.search_button) as? ImageButton)?.setColorFilter(
            ContextCompat.getColor(requireContext(), color)
        )
    }

    fun setToolbarVisible(visible: Boolean, animate: Boolean) {
        val bar = view?.findViewById<View>(R.id.navigation_bar) ?: return
        val hiddenY = -bar.height.toFloat()
        bar.animate().cancel()
        if (visible) {
            bar.visibility = View.VISIBLE
            if (animate) bar.animate().translationY(0f) else bar.translationY = 0f
        } else if (animate) {
            bar.animate().translationY(hiddenY).withEndAction { bar.visibility = View.GONE }
        } else {
            bar.translationY = if (hiddenY < 0f) hiddenY else -1f
            bar.visibility = View.GONE
        }
    }

    /** Styles the toolbar for the screen on top, and sets the menu or back icon. */
    private fun updateToolbar() {
        val top = screens.lastOrNull()
        val context = context ?: return
        val style = (top as? NYStyledToolbar)?.toolbarStyle
        style?.apply(context, toolbar)
        (top as? NYCustomizeToolbarFragment)?.customizeToolbar(toolbar, context)
        navigationId = if (screens.size <= 1 || style?.isRoot == true) R.drawable.menu_icon else R.drawable.back_icon
        toolbar.setNavigationIcon(navigationId)
    }
}
