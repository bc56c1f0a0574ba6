package com.evviren.nyarchives.ui.main.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.extensions.addYears
import com.evviren.nyarchives.extensions.isLandscape
import com.evviren.nyarchives.extensions.year

import org.koin.android.viewmodel.ext.android.viewModel

/**
 * The timeline: the items of the database along their dates over the month bar, the year spinner
 * under it and the date at the centre in the toolbar. Its place and zoom are kept for the next
 * visit.
 */
class TimelineFragment : Fragment() {
    private val viewModel: TimelineViewModel by viewModel()

    // In landscape the toolbar starts hidden; a tap on the timeline shows or hides it.
    private var toolbarShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timeline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.reportView("Timeline")
        val timeline = view.findViewById<Timeline>(R.id.timeline)
        val yearSpinner = view.findViewById<YearSpinner>(R.id.year_spinner)

        viewModel.loadItems()
        viewModel.restoreState()
        timeline.configureWithModel(viewModel)
        timeline.dateUpdateListener = { date ->
            // Pinches zoom around the date at the centre.
            viewModel.currentDate = date
            (parentFragment as? TimelineNavigationFragment)?.updateTitleBarDate(date)
            // The spinner scrolls along with the user's own scrolling only, not while the timeline
            // moves to the year the spinner chose.
            yearSpinner.setCurrentYear(date.year(), timeline.isDragged)
        }
        yearSpinner.yearChangedListener = { year ->
            timeline.scrollToDate(viewModel.currentDate.addYears(year - viewModel.currentDate.year()))
        }
        timeline.recycler.setOnClickListener {
            if (isLandscape()) {
                toolbarShown = !toolbarShown
                (parentFragment as? TimelineNavigationFragment)?.onLandscapeReveal(toolbarShown, true)
            }
        }
        // After the timeline's first move to today: back to the saved place, then the spinner
        // starts on its year.
        timeline.post {
            TimelineViewModel.saveState?.let { timeline.updateToRestorePoint(it) }
            yearSpinner.configure(viewModel)
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.saveState()
    }
}
