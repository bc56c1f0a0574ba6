package com.evviren.nyarchives.ui.search

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.R

internal fun SingleCategorySearchResults.setUpCategoryResults(view: View) {
    // nothing to set up without a category position in the arguments
    arguments?.getInt("categoryPosition", 0) ?: return
    recyclerResults = view.findViewById<RecyclerView>(R.id.categoryResults)
    recyclerResults?.apply {
        layoutManager = LinearLayoutManager(this@setUpCategoryResults.context)
        // The cast below depends on the adapter set here being a SearchAdapter.
        adapter = SearchAdapter(originalResults)
    }
    (recyclerResults?.adapter as SearchAdapter)
        .also {
            // we need an object to set when the item is clicked

            it.onItemSelected = { item: SearchElement ->
                savePosition()
                // The position is saved before the details are shown.
                showDetails(item, type)
            }

        }
        .also {
            recyclerResults?.setOnTouchListener { _, _ ->
                hideKeyboard()
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // items still receive clicks after the keyboard is hidden.
                return@setOnTouchListener false
            }
        }

}
