/*
 * Gets a ContentfulPageModel for this fragment through the application's AndroidViewModelFactory,
 * gives it the pageId from the arguments, observes its page and then asks it to refresh. Each page
 * the model publishes is parsed into the markdown view, and a null page leaves the view as it was.
 * withPage stores the pageId and returns the fragment it was given, with that fragment's own type.
 */
package com.evviren.nyarchives.ui.view.contentfulPage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelProviders

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.view.MarkdownView

/**
 * Shows the synced Contentful page whose pageId is in the arguments, as markdown.
 */
open class ContentfulPageFragment : Fragment() {

    companion object {
        const val PageIdKey = "pageId"

        /** The fragment, given the page with this pageId to show. */
        fun <T : ContentfulPageFragment> withPage(fragment: T, pageId: String): T = fragment.apply {
            arguments = Bundle().apply { putString(PageIdKey, pageId) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.contentful_page_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val model = ViewModelProviders.of(this, AndroidViewModelFactory.getInstance(requireActivity().application))
            .get(ContentfulPageModel::class.java)
        // Null when the fragment was created without withPage.
        model.pageId = arguments?.getString(PageIdKey)
        // The observer is attached before refresh and tied to the view's lifecycle, so a page
        // published by the refresh reaches this view.
        model.page.observe(viewLifecycleOwner, Observer { page ->
            page?.let { view.findViewById<MarkdownView>(R.id.mark_down_view).parse(it.content) }
        })
        model.refresh()
    }
}
