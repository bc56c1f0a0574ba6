/*
 * Shows the details of one box set whose id travels in the fragment arguments. showForId puts the
 * id in a Bundle and pushes the fragment on the current navigator. onCreate reports an analytics
 * view, and onActivityCreated gets the view model, observes its details and starts a load only
 * when none is held yet, showing an alert if it fails. The first details update after each
 * onCreateView calls the inherited populateLayout once. buildInfo and buildTabs inflate views
 * filled from the same model.
 */
package com.evviren.nyarchives.ui.main.details.boxSet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.boxset.BoxSet
import com.evviren.nyarchives.extensions.setTypwritterStyleTitle
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.main.AlternativeBackgroundFragment
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.details.ItemDetailsFragment

import nl.komponents.kovenant.ui.failUi

import org.jetbrains.anko.alert
import org.koin.standalone.KoinComponent

class BoxSetDetailsFragment : ItemDetailsFragment(), AlternativeBackgroundFragment, NYStyledToolbar, KoinComponent {

    private lateinit var boxSetDetailsModel: BoxSetDetailsModel
    /**
     * Set true by every onCreateView and cleared after the first details update, so each new view
     * is populated exactly once even if the LiveData emits again.
     */
    private var firstTime:Boolean = false
    private var conatinerView: FrameLayout? = null

    companion object {
        const val BoxSetIdKey = "BoxSetIdKey"

        fun showForId(contentfulId: String) {
            val detailsFragment = BoxSetDetailsFragment()
            val bundle = Bundle()
            bundle.putString(BoxSetIdKey, contentfulId)
            detailsFragment.arguments = bundle
            // With no current navigator the fragment is built but never shown.
            SectionNavigationFragment.currentNavigator?.get()?.push(detailsFragment)
        }
    }

    /**
     * The title is left empty here, and onDestroyView clears the toolbar title again.
     */
    override val toolbarStyle: ToolbarStyle
        get() = ToolbarStyle.clearToolbarWithTitle(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the box set name when one is known, else the raw id, else "Unknown" when no id was
        // passed. For example, id "x1" with no known name reports "Details: x1".
        var titleString = arguments?.getString(BoxSetIdKey)?.let {
            BoxSet.nameForObjectWithID(it) ?: it
        } ?: "Unknown"
        Analytics.reportView("Details: $titleString")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        firstTime = true
        SectionNavigationFragment.currentNavigator?.get()?.changeSearchTheme(true)
        return inflater.inflate(R.layout.fragment_album_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        boxSetDetailsModel = ViewModelProviders.of(this).get(BoxSetDetailsModel::class.java)

        // LiveData replays its current value to a new observer, so a retained model that already
        // holds details fills a recreated view straight away.
        boxSetDetailsModel.details.observe(this, Observer {
            if (firstTime) {
                populateLayout()
                firstTime = false
            }
        })

        itemDetails = boxSetDetailsModel

        // A model retained across recreation keeps its details, so the load runs only when nothing
        // was loaded yet.
        if (boxSetDetailsModel.details.value == null) {
            // Without an id argument nothing is loaded and no alert is shown.
            try {
                arguments?.getString(BoxSetIdKey)?.let {
                    // failUi covers failures of the asynchronous lookup, including a missing
                    // entry, and shows the alert on the UI thread.
                    boxSetDetailsModel.configure(it).failUi {
                        context?.alert("Unable to show details for box set") {
                            title = "error"
                            positiveButton("OK") {}
                        }?.show()
                    }
                }
            } catch (e: Exception) {
                // Covers exceptions thrown while configure is still building the promise, before
                // any asynchronous work runs.
                context?.let {
                    context?.alert("Unable to show details for box set") {
                        title = "error"
                        positiveButton("OK") {}
                    }?.show()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Reset the toolbar title
        SectionNavigationFragment.currentNavigator?.get()?.toolbar?.setTypwritterStyleTitle("")

        super.onDestroyView()
    }

    /**
     * The container is passed only so the inflated view gets layout params, and it is not
     * attached. view!! means this must run after onCreateView. A root that is not a LinearLayout
     * yields null.
     */
    override fun buildInfo(): View? {
        (layoutInflater.inflate(R.layout.boxset_info_view, view!!.findViewById(R.id.detail_linear_layout), false) as? LinearLayout)?.apply {
            findViewById<TextView>(R.id.title_label).text = boxSetDetailsModel.title
            findViewById<TextView>(R.id.artist_label).text = boxSetDetailsModel.artist
            findViewById<TextView>(R.id.release_date_label).text = boxSetDetailsModel.releaseDateString

            return this
        }

        return null
    }

    /**
     * Returns null if the inflated root is not a BoxSetDetailTabs. The tabs read their data from
     * the same model as the info view.
     */
    override fun buildTabs(): View? {
        (layoutInflater.inflate(R.layout.boxset_details_tabs, view!!.findViewById(R.id.detail_linear_layout), false) as? BoxSetDetailTabs)?.apply {
            configure(this@BoxSetDetailsFragment.boxSetDetailsModel)

            return this
        }

        return null
    }

    /**
     * The same container that buildInfo and buildTabs use as the parent for their views.
     */
    override fun alternateBackgroundId(): Int {
        return R.id.detail_linear_layout
    }
}
