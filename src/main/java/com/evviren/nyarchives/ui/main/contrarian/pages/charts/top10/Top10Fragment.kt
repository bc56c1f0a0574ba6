/*
 * Runs the Top 10 chart page: it reports a view on creation, binds the chart positions and footer
 * text of a Top10ChartModel to the list adapter, and plays a tapped position as a playlist. In
 * onViewCreated it attaches a scroll listener that toggles the parent's toolbar, and sets the
 * adapter's click handler. onActivityCreated then creates the model, registers observers and calls
 * update. Because model is lateinit, indexForNowPlaying or a tap before onActivityCreated would
 * throw.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts.top10

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.URLSpan
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playback.NowPlaying
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.contrarian.ContrarianModel
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.ChartPageFragment
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.ChartRecylerViewAdapter
import com.evviren.nyarchives.ui.view.LoadingSpinner
import com.evviren.nyarchives.utils.NotFreeError

import java.util.regex.Pattern

import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi

import org.greenrobot.eventbus.EventBus
import org.koin.standalone.get

class Top10Fragment : ChartPageFragment() {
    override val chartType = Chart.ChartType.Top10
    override val analyticsName = "Top 10"

    /**
     * Captures the shortest text inside square brackets; with patternUrl, which captures text
     * inside parentheses, it reads a "[label](url)" link in the footer text.
     */
    val patternText = Pattern.compile("\\[(.*?)\\]")
    val patternUrl = Pattern.compile("\\((.*?)\\)")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.reportView(analyticsName)
    }

    lateinit var model: Top10ChartModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ContrarianModel is scoped to the parent fragment, so sibling pages share it; without a
        // parent it is null and the toolbar is never toggled.
        val fragmentModel : ContrarianModel? =
            if (parentFragment != null) {
                ViewModelProviders.of(parentFragment!!).get<ContrarianModel>(ContrarianModel::class.java)
            } else {
                null
            }

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // canScrollVertically(-1) is false only when the list is at its top, so the
                // toolbar is hidden there and shown once the user scrolls down.
                if (!requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).canScrollVertically(-1)) {
                    fragmentModel?.setShowContrarianToolBar(false)
                } else {
                    fragmentModel?.setShowContrarianToolBar(true)
                }
            }
        }

        if (parentFragment != null) {
            requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).addOnScrollListener(scrollListener)
        }

        (requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).adapter as? ChartRecylerViewAdapter)?.clickHandler = { index ->
            playAlbumAtIndex(index)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so it outlives configuration changes while the fragment lives.
        model = ViewModelProviders.of(this)[Top10ChartModel::class.java]

        model.positions.observe(this, Observer { positions ->
            if (positions != null) {
                (requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).adapter as? ChartRecylerViewAdapter)?.items = positions
                requireView().findViewById<LoadingSpinner>(R.id.loading_spinner).visibility = View.GONE
            }
        })

        model.updatedString.observe(this, Observer { updatedText ->
            val matcherText = patternText.matcher(updatedText)
            val matcherUrl = patternUrl.matcher(updatedText)

            var ss = SpannableString(updatedText)
            // For "Updated [info](u)" the parenthesised part is removed, giving "Updated [info]",
            // then each bracket group is replaced by the first label, giving "Updated info". The
            // span covers from the first "info" to the end of the text. Without both matches the
            // text is shown plain.
            if (matcherText.find() && matcherUrl.find()) {
                val url = matcherUrl.group(1)!!
                val linkText = matcherText.group(1)!!
                var text = updatedText.replace(patternUrl.toRegex(), "")
                text = text.replace(patternText.toRegex(), matcherText.group(1)!!)
                ss = SpannableString(text)
                val start = text.indexOf(linkText)
                val end = text.length
                ss.setSpan(URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            (requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).adapter as? ChartRecylerViewAdapter)?.footerString = ss
        })

        // Observers are registered first, so values published by update reach the adapter.
        model.update()

        // Cached positions without an updated string hide the spinner at once rather than waiting
        // for the observer.
        if (model.positions.value != null && model.positions.value!!.isNotEmpty() && (model.updatedString.value == null || model.updatedString.value!!.isEmpty())) {
            requireView().findViewById<LoadingSpinner>(R.id.loading_spinner).visibility = View.GONE

            //TODO how to show that its not up to date ??
        }
    }

    /**
     * Delegates to the model, so it requires onActivityCreated to have run.
     */
    override fun indexForNowPlaying(nowPlaying: NowPlaying?): Int {
        return model.indexForNowPlaying(nowPlaying)
    }

    /**
     * Non-subscribers get the free alert without building a playlist; failures while building it
     * are reported to analytics, while playback failures are only passed to handleError.
     */
    private fun playAlbumAtIndex(index: Int) {
        val subscription = get<Subscription>()
        if (subscription.isSubscribed()) {
            model.createPlaylistForPosition(index).then {
                get<MusicPlayer>().playPlaylist(it).failUi {
                    handleError(it)
                }
            }.failUi {
                Analytics.reportError("Top 10", it.message ?: it.toString())

                handleError(it)
            }
        } else {
            EventBus.getDefault().post(MainFragment.ShowFreeAlert())
        }
    }

    /**
     * Only NotFreeError gets a visible reaction; other errors are dropped here.
     */
    private fun handleError(error: Exception) {
        if (error is NotFreeError) {
            EventBus.getDefault().post(MainFragment.ShowFreeAlert())
        }
    }
}
