package com.evviren.nyarchives.ui.search

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.evviren.nyarchives.R

import org.koin.android.viewmodel.ext.android.getViewModel

/**
 * Search over the section: a text field searched once typing pauses, a spinner while the search
 * runs, then the results in SearchDetailsTabs, or the description when there are none.
 */
class SearchFragment : Fragment() {

    val minLengthToSearch = 3
    val delay: Long = 1000
    var last_text_edit: Long = 0
    val handler = Handler(Looper.getMainLooper())
    var searchViewModel: SearchViewModel? = null

    val loading_spinner: View? get() = view?.findViewById(R.id.loading_spinner)
    val search_description: TextView? get() = view?.findViewById(R.id.search_description)
    val search_details_tabs: SearchDetailsTabs? get() = view?.findViewById(R.id.search_details_tabs)

    /** Searches the term that the text watcher stored, unless a later edit came within delay. */
    val input_finish_checker = Runnable {
        if (System.currentTimeMillis() > last_text_edit + delay - 500) {
            // A new search starts its lists from the top.
            context?.getSharedPreferences(PositionsPreferences, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
            searchViewModel?.oldTerm?.value?.let { searchViewModel?.search(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.search_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val model: SearchViewModel = getViewModel()
        searchViewModel = model
        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(SearchFragmentTextWatcher(this))
        model.searchStage.observe(viewLifecycleOwner, Observer { stage ->
            when (stage) {
                0, 4 -> {
                    loading_spinner?.visibility = View.GONE
                    search_details_tabs?.visibility = View.GONE
                    search_description?.visibility = View.VISIBLE
                    search_description?.setText(if (stage == 4) R.string.search_no_results else R.string.search_description)
                }
                1 -> {
                    loading_spinner?.visibility = View.GONE
                    search_details_tabs?.apply {
                        visibility = View.VISIBLE
                        this.model = model
                        hideKeyboard = { hideKeyboard() }
                        hideTabs()
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        handler.removeCallbacks(input_finish_checker)
        super.onDestroyView()
    }

    companion object {
        /** The preferences that keep each category's list position under its PreferenceKeys key. */
        const val PositionsPreferences = "SearchPositions"
    }
}

internal fun Fragment.hideKeyboard() {
    val view = view ?: return
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}
