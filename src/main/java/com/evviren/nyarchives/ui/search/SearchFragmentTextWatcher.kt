/*
 * Runs the fragment's debounced search. onTextChanged cancels the pending input_finish_checker on
 * every edit, and afterTextChanged then decides what to do with the new text. A new term of at
 * least minLengthToSearch characters clears the old results, shows the spinner and restarts the
 * delayed checker. Shorter text just cancels the search and clears it. Text equal to the stored
 * oldTerm shows the tabs again with the current view model instead of searching.
 */
package com.evviren.nyarchives.ui.search

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class SearchFragmentTextWatcher(val fragment: SearchFragment) :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // new term long enough: restart the delayed search
        if (s.toString().length >= fragment.minLengthToSearch && s
                .toString() != fragment.searchViewModel?.oldTerm?.value) {
            fragment.apply {
                searchViewModel?.clearSearch()
                handler.removeCallbacks(input_finish_checker)
                loading_spinner?.visibility = View.VISIBLE
                search_description?.visibility = View.GONE
                search_details_tabs?.visibility = View.GONE

                // The edit time and oldTerm are set before posting, so a retyped identical term
                // later takes the else branch instead of starting another search.
                last_text_edit = System.currentTimeMillis()
                searchViewModel?.oldTerm?.value = s.toString()
                handler.postDelayed(input_finish_checker, delay)
            }
        } else {
            // For example, with a minimum of 3, typing "ab" cancels any pending check and empties
            // the results.
            if(s.toString().length < fragment.minLengthToSearch) {
                fragment.apply {
                    handler.removeCallbacks(input_finish_checker)
                    searchViewModel?.clearSearch()
                }
            } else if(s
                    .toString() == fragment.searchViewModel?.oldTerm?.value)
            {
                // The tabs are re-bound to the view model and keyboard callback before
                // hideTabs(true) is called on them.
                fragment.apply {
                    search_details_tabs?.visibility = View.VISIBLE
                    searchViewModel?.let { search_details_tabs?.model = it }
                    search_details_tabs?.hideKeyboard = { hideKeyboard() }
                    search_details_tabs?.hideTabs(true)
                }
            }
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        // Every change cancels the checker, so it only fires once typing pauses for the fragment's
        // delay.
        fragment.handler.removeCallbacks(fragment.input_finish_checker)
    }
}
