/*
 * Links a radio-button tab strip to a ViewPager of search result pages. hideTabs asks the model
 * which categories to show, hides the other buttons, tags each visible button with its page index
 * and builds a SearchPagerAdapter from the list of visible button indices. Checking a tab moves
 * the pager to the page in that button's tag, and swiping the pager checks the matching button
 * through categoriesShown, so the tags and that list must stay in step. model must be set before
 * hideTabs runs.
 */
package com.evviren.nyarchives.ui.search

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.HorizontalScrollView
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

import org.koin.standalone.KoinComponent

class SearchDetailsTabs(context: Context, attrs: AttributeSet) : ConstraintLayout(context,attrs), KoinComponent {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var model: SearchViewModel
    var hideKeyboard : (() -> Unit)? = null
    /**
     * One flag per tab, by child index in tab_group; filled on each hideTabs call.
     */
    lateinit var listOfTabsToShow: List<Boolean>

    /**
     * setOnCheckedChangeListener replaces any earlier listener, so repeated calls leave a single
     * tab listener.
     */
    private fun setListeners(){
        (findViewById<RadioGroup>(R.id.tab_group)).setOnCheckedChangeListener { group, checkedId ->
            try {
                hideKeyboard?.invoke()
                val radioButton = findViewById<RadioGroup>(R.id.tab_group).findViewById<RadioButton>(checkedId)
                // If the cast or toInt throws, the exception is caught below and only logged, and
                // the pager stays put.
                val tag = radioButton.tag as String
                val page = tag.toInt()
                findViewById<ViewPager>(R.id.viewPagerDetails).currentItem = page
            }catch (e: Exception){
                Log.d("search", e.message.toString())
            }
        }
    }

    fun hideTabs(isReload: Boolean = false) {
        // requireNoNulls throws if the model returns any null entry.
        listOfTabsToShow = model.getCategoryTabsToShow().requireNoNulls()
        var nodeNumber = 0
        var firstNodeHit  = false
        val categories = ArrayList<Int>()
        for (i in 0 until findViewById<RadioGroup>(R.id.tab_group).childCount) {
            // Children past the end of the flag list are left untouched.
            if (i >= listOfTabsToShow.size) {
                break
            }
            // Each visible tab's tag holds its page index in the pager
            val tabVisibility =
            if (listOfTabsToShow[i]) {
                (findViewById<RadioGroup>(R.id.tab_group).getChildAt(i) as RadioButton).tag = nodeNumber.toString()
                // With flags [true, false, true], buttons 0 and 2 get tags "0" and "1" and
                // categories becomes [0, 2].
                android.view.View.VISIBLE.also { categories.add(i)
                    nodeNumber++}
            } else{
                    android.view.View.GONE
                }
            findViewById<RadioGroup>(R.id.tab_group).getChildAt(i).visibility = tabVisibility
            // Only a first load checks the first visible tab; a reload keeps the current
            // selection.
            if (listOfTabsToShow[i] && !firstNodeHit && !isReload) {
                (findViewById<RadioGroup>(R.id.tab_group).getChildAt(i) as RadioButton).isChecked = true
                model.searchStage.value = 2
                firstNodeHit = true
            }
        }
        setListeners()
        adaptersToViewPager(categories)
    }

    private fun adaptersToViewPager(categoriesShown: ArrayList<Int>){

        // If the navigator, the object it refers to or its fragment manager is null, the method
        // returns and the pager keeps its previous adapter.
        val navigator = SectionNavigationFragment.currentNavigator
                ?: return
                    val fragmentViewPager = navigator.get()
                            ?: return
                    val fragmentAdapter = fragmentViewPager.supportFragmentManager
                            ?: return
                    val viewPager = SearchPagerAdapter(fragmentAdapter, categoriesShown, model)
                    findViewById<ViewPager>(R.id.viewPagerDetails).adapter = viewPager
                    // The pager keeps up to three pages alive on each side of the current one.
                    findViewById<ViewPager>(R.id.viewPagerDetails).offscreenPageLimit = 3

                    // addOnPageChangeListener adds rather than replaces, so each hideTabs call
                    // attaches one more page listener.
                    this.findViewById<ViewPager>(R.id.viewPagerDetails).addOnPageChangeListener(object :

                            ViewPager.OnPageChangeListener {

                        override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                        ) {

                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }

                        override fun onPageSelected(position: Int) {
                            if (findViewById<ViewPager>(R.id.viewPagerDetails).adapter is SearchPagerAdapter) {
                                // Maps the page position back to a button index; with
                                // categoriesShown [0, 2], page 1 selects button 2.
                                val buttonIndex =
                                        (findViewById<ViewPager>(R.id.viewPagerDetails).adapter as SearchPagerAdapter).categoriesShown[position]

                                val radioButton = (findViewById<RadioGroup>(R.id.tab_group).getChildAt(buttonIndex) as RadioButton)
                                // Checking the button fires the tab listener, which sets the pager
                                // to the page already showing.
                                if (!radioButton.isChecked) {
                                    (findViewById<RadioGroup>(R.id.tab_group).getChildAt(buttonIndex) as RadioButton).isChecked =
                                            true
                                }
                                // Buttons 0 to 2 scroll the tab strip fully left and later ones
                                // fully right; button 4, for example, gives FOCUS_RIGHT.
                                val direction = when(buttonIndex){
                                    in 0..2 -> HorizontalScrollView.FOCUS_LEFT
                                    else -> HorizontalScrollView.FOCUS_RIGHT
                                }
                                findViewById<HorizontalScrollView>(R.id.horizontalScrollView2).fullScroll(direction)
                                model.searchStage.value = 2
                            }
                        }

                    })
    }


}
