/*
 * Builds the list in setUpCategoryResults, then scrolls to the row last saved for this category.
 * savePosition stores the first visible row under the same key, in the preferences that
 * SearchFragment clears when a new search starts, so a new search starts at row 0. The key comes
 * from matching type against the Categories columns and looking up the category's name in
 * PreferenceKeys. showDetails sends an element to the details screen for the type it is given.
 */
package com.evviren.nyarchives.ui.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.DefaultPlaylist
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsFragment
import com.evviren.nyarchives.ui.main.details.bookDetails.BookDetailsFragment
import com.evviren.nyarchives.ui.main.details.filmDetails.FilmDetailsFragment
import com.evviren.nyarchives.ui.main.details.playlistDetails.PlaylistDetailsFragment

/**
 * The results of one category (albums, films, books or playlists) as one list; a tap opens the
 * item's details.
 */
class SingleCategorySearchResults(val originalResults: List<SearchElement>, val type: String) : Fragment() {

    /**
     * While this is null, neither the restore nor savePosition does anything.
     */
    var recyclerResults: RecyclerView? = null

    /**
     * Null when type matches no category column. valueOf throws IllegalArgumentException if
     * PreferenceKeys has no constant with the category's name.
     */
    private val positionKey: String?
        get() = Categories.values().firstOrNull { it.column == type }?.let { PreferenceKeys.valueOf(it.name).key }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.search_single_category_results, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpCategoryResults(view)
        // Falls back to row 0 when there is no key, no context or no saved value.
        val saved = positionKey?.let { context?.getSharedPreferences(SearchFragment.PositionsPreferences, Context.MODE_PRIVATE)?.getInt(it, 0) } ?: 0
        // A saved row beyond this list is ignored: for example, row 12 with 10 results.
        if (saved < originalResults.size) recyclerResults?.scrollToPosition(saved)
    }

    /** Keeps the list's first visible row, for when the list is shown again for the same search. */
    fun savePosition() {
        // Returns without saving when there is no list or its layout manager is not a
        // LinearLayoutManager.
        val position = (recyclerResults?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: return
        val key = positionKey ?: return
        context?.getSharedPreferences(SearchFragment.PositionsPreferences, Context.MODE_PRIVATE)?.edit()?.putInt(key, position)?.apply()
    }

    /**
     * Uses the type it is given, not this fragment's type. A type that matches no case opens
     * nothing, and so does a playlist id with no curated playlist.
     */
    fun showDetails(item: SearchElement, type: String) {
        when (type) {
            Categories.Albums.column -> AlbumDetailsFragment.showForId(item.contentfulId)
            Categories.Films.column -> FilmDetailsFragment.showForId(item.contentfulId)
            Categories.Books.column -> BookDetailsFragment.showForId(item.contentfulId)
            // The playlists' screen knows a curated playlist by its playlistId.
            Categories.Playlists.column -> DefaultPlaylist.playlistWithId(item.contentfulId)?.playlistId?.let {
                PlaylistDetailsFragment.showForId(it, true)
            }
        }
    }
}
