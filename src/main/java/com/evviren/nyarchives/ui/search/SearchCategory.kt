/*
 * Groups a list of search elements under an optional title.
 */
package com.evviren.nyarchives.ui.search

class SearchCategory(
        val title: String? = null,
        val results: List<SearchElement>
)
