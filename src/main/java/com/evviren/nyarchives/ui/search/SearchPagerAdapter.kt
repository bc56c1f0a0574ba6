/*
 * SearchPagerAdapter provides one fragment per visible search tab, where categoriesShown maps each
 * tab position to a category index. Category indices 0 and 3 get grouped results by subcategory;
 * all other indices get a flat list.
 */
package com.evviren.nyarchives.ui.search

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SearchPagerAdapter(
    fm: FragmentManager,
    val categoriesShown: ArrayList<Int>,
    val viewModel: SearchViewModel
) : FragmentPagerAdapter(fm)
{
    override fun getCount(): Int {
        return categoriesShown.size
    }

    override fun getItemId(position: Int): Long {
        // FragmentPagerAdapter uses the item id to name cached fragments, so a time-based id makes
        // it build a fresh fragment instead of reusing an old one.
        return System.currentTimeMillis()
    }

    override fun getItem(position: Int): Fragment {

        val fragment: Fragment
        val arguments = Bundle()
        val categoryPosition = categoriesShown[position]
        // An unknown category gives an empty type string.
        val type = viewModel.getTypeByPosition(categoryPosition) ?: ""

        when(categoryPosition) {
            0, 3 -> {
                fragment = MultipleCategorySearchResults(viewModel.getResultsInSubCategories(type), type)
            }
            else -> {
                fragment = SingleCategorySearchResults(viewModel.getResults(type) ?: emptyList(), type)
            }
        }

        // The argument holds the category index, not the tab position.
        arguments.putInt("categoryPosition", categoryPosition)

        with(fragment) {
            retainInstance = true
            setArguments(arguments)
        }

        return fragment
    }
}
