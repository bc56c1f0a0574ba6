/*
 * Shows the details screen for one film inside the current section navigator. `showForId` packs
 * the film id into the arguments and pushes a new fragment, and `onCreate` reports an analytics
 * view for it. `onActivityCreated` binds a `FilmDetailsModel`, starts loading it by id when it is
 * empty, and observes its data to set the toolbar title and fill the layout on the first emission.
 * `buildInfo` and `buildTabs` read the same model to inflate the info block and, when there are
 * credits or info, the tabs. `onDestroyView` resets the toolbar title and tint that were changed
 * while the screen was shown.
 */
package com.evviren.nyarchives.ui.main.details.filmDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.film.Film
import com.evviren.nyarchives.extensions.setTypwritterStyleTitle
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.contrarian.ContrarianNavigationFragment
import com.evviren.nyarchives.ui.main.details.ItemDetailsFragment

import nl.komponents.kovenant.ui.failUi

import org.jetbrains.anko.alert

class FilmDetailsFragment : ItemDetailsFragment(), NYStyledToolbar {

    override val toolbarStyle: ToolbarStyle
        get() = ToolbarStyle(
            tintColor = R.color.black,
            backgroundColor = R.color.film_details)

    companion object {
        private const val FilmIdKey = "FilmIdKey"

        fun showForId(filmId: String) {
            val fragment = FilmDetailsFragment()
            val args = Bundle()
            args.putString(FilmIdKey, filmId)
            fragment.arguments = args
            // If no navigator is held, the fragment is built but never shown.
            SectionNavigationFragment.currentNavigator?.get()?.push(fragment)
        }
    }

    private lateinit var viewModel: FilmDetailsModel
    private var firstTime = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The analytics name is the film's name looked up by id, or the raw id if no name is
        // found, or "Unknown" when there is no id argument.
        val filmName = (arguments?.getString(FilmIdKey)?.let { id -> Film.nameForObjectWithID(id) ?: id } ?: "Unknown")
        Analytics.reportView("Details: $filmName")
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // This is reset for each new view, so a recreated layout is filled again on the first
        // emission even when the model already holds data.
        firstTime = true
        SectionNavigationFragment.currentNavigator?.get()?.changeSearchTheme(false)
        return inflater.inflate(R.layout.fragment_dark_item_details, container, false)
    }

    /**
     * This undoes what the observer set: it clears the toolbar title, hides the contrarian
     * category title and restores the black icon tint.
     */
    override fun onDestroyView() {
        SectionNavigationFragment.currentNavigator?.get()?.toolbar?.setTypwritterStyleTitle("")
        if (parentFragment is ContrarianNavigationFragment) {
            (parentFragment as? ContrarianNavigationFragment)?.displayTitleFromSearchCategory(false)
        }
        SectionNavigationFragment.currentNavigator?.get()?.toolbar?.let {
            context?. let { ctx ->
                toolbarStyle.applyIconTint(ctx, it, tintColor = R.color.black)
            }
        }
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The model is scoped to this fragment, so it and its loaded data outlive a view
        // recreation.
        viewModel = ViewModelProviders.of(this)[FilmDetailsModel::class.java]
        // Each emission refreshes the toolbar title. Inside a contrarian parent, it also shows the
        // title there and removes the scroll view's padding.
        viewModel.filmDetails.observe(this, Observer {
            SectionNavigationFragment.currentNavigator?.get()?.toolbar?.setTypwritterStyleTitle(viewModel.title)
            if (parentFragment is ContrarianNavigationFragment) {
                (parentFragment as? ContrarianNavigationFragment)?.displayTitleFromSearchCategory(true, viewModel.title, true)
                (view?.findViewById<View>(R.id.sc_films) as? ScrollView)?.setPadding(0, 0, 0, 0)
            }
            if (firstTime) {
                populateLayout()
                firstTime = false
            }
        })
        // This hands the model to the base class as its item details.
        itemDetails = viewModel

        // The load runs only when the model has no data yet, so a retained model is not configured
        // twice.
        if (viewModel.filmDetails.value == null) {
            // A missing id and a failed load both end in the same error alert. `failUi` runs the
            // handler on the UI thread.
            when (val id = arguments?.getString(FilmIdKey)) {
                is String -> viewModel.configure(id).failUi {
                    context?.alert("Unable to show details for film") {
                        title = "error"
                        positiveButton("OK") { }
                    }?.show()
                }
                else -> context?.alert("Unable to show details for film") {
                    title = "error"
                    positiveButton("OK") { }
                }?.show()
            }
        }
    }

    override fun buildInfo(): View? {

        val linearLayout = requireView().findViewById<LinearLayout>(R.id.detail_linear_layout)
        val inflater = layoutInflater
        // The view is inflated against the detail layout for its layout params but not attached.
        // The result is null if its root is not a `LinearLayout`.
        return inflater.inflate(R.layout.film_info_view, linearLayout, false).also { view ->
            (view as? LinearLayout)?.let {
                it.findViewById<TextView>(R.id.albumTitle)?.text = viewModel.title
                it.findViewById<TextView>(R.id.directed_by_label)?.text = viewModel.directedBy
                it.findViewById<TextView>(R.id.procuced_by_label)?.text = viewModel.producedBy
                it.findViewById<TextView>(R.id.cinematography_label)?.text = viewModel.cinematography
                it.findViewById<TextView>(R.id.genre_label)?.text = viewModel.releaseDate
            }
        } as? LinearLayout
    }

    override fun buildTabs(): View? {
        // Tabs are skipped, with null returned, when the model has neither credits nor info.
        if (!(viewModel.hasCredits || viewModel.hasInfo)) return null

        val linearLayout = requireView().findViewById<LinearLayout>(R.id.detail_linear_layout)
        val inflater = layoutInflater
        // The view is configured and returned only if the inflated root is a `FilmDetailsTabs`;
        // otherwise the result is null.
        return inflater.inflate(R.layout.film_details_tabs, linearLayout, false)?.also { view ->
            (view as? FilmDetailsTabs)?.configure(viewModel)
        } as? FilmDetailsTabs
    }
}
