/*
 * Shows the Top 40 chart page. Chart positions and footer text arrive from a Top40ChartModel
 * through LiveData observers, which fill the shared ChartRecylerViewAdapter. Tapping a row builds
 * a playlist and plays it from that row, or posts a free-tier alert. The model is assigned in
 * onActivityCreated, so indexForNowPlaying and the click path depend on it being set before they
 * run. Scrolling also toggles the parent's toolbar through a ContrarianModel shared with the
 * parent fragment.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages.charts.top40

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
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class Top40Fragment: ChartPageFragment(), KoinComponent {

  lateinit var model: Top40ChartModel

  override val chartType: Chart.ChartType = Chart.ChartType.Top40

  override val analyticsName: String = "Top 40"

  /**
   * Non-greedy, so on a match only the first bracketed run is captured.
   */
  val patternText: Pattern = Pattern.compile("\\[(.*?)\\]")

  val patternUrl: Pattern = Pattern.compile("\\((.*?)\\)")

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Analytics.reportView(analyticsName)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    if (parentFragment!=null) {
      val contrarianFragmentModel = ViewModelProviders.of(parentFragment!!).get(ContrarianModel::class.java)

      val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
          super.onScrollStateChanged(recyclerView, newState)
          // canScrollVertically(-1) is false only when the list is at its top, so the toolbar is
          // hidden there and shown once the list has moved down.
          if (!requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).canScrollVertically(-1)) {
            contrarianFragmentModel.setShowContrarianToolBar(false)
          } else {
            contrarianFragmentModel.setShowContrarianToolBar(true)
          }
        }
      }
      requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).addOnScrollListener(scrollListener)
    }

    requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).adapter.let {
      if (it is ChartRecylerViewAdapter)  {
        // The handler receives the tapped row index, which is passed on as a chart position.
        it.clickHandler = {
          playChartStartingAtIndex(it)
        }
      }
    }
  }

  override fun indexForNowPlaying(nowPlaying: NowPlaying?): Int {
    return model.indexForNowPlaying(nowPlaying)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    model = ViewModelProviders.of(this).get(Top40ChartModel::class.java)
    model.positions.observe(this, Observer { chartPoses ->
      chartPoses?.let { pos ->
        (requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).adapter as? ChartRecylerViewAdapter)?.items = pos
        requireView().findViewById<LoadingSpinner>(R.id.loading_spinner).visibility = View.GONE
      }
    })
    model.updatedString.observe(this, Observer { text ->
      // Turns a "[text](url)" link in the footer into a clickable span
      val matcherText = patternText.matcher(text)
      val matcherUrl = patternUrl.matcher(text)
      var string = SpannableString(text)
      // If either the brackets or the parentheses are missing, the raw text is used unchanged.
      if (matcherText.find() && matcherUrl.find()) {
        val url = matcherUrl.group(1)!!
        val linkText = matcherText.group(1)!!
        val removedUrlText = text.replace(patternUrl.toRegex(), "").replace(patternText.toRegex(), linkText)
        string = SpannableString(removedUrlText)
        // The span starts at the first occurrence of the link text and runs to the end of the
        // string; in the example that is characters 10 to 14.
        string.setSpan(
          URLSpan(url),
          removedUrlText.indexOf(linkText), removedUrlText.length,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }

      (requireView().findViewById<RecyclerView>(R.id.trackRecyclerView).adapter as? ChartRecylerViewAdapter)?.footerString = string
    })
    // Called after both observers are registered.
    model.update()
  }

  private fun playChartStartingAtIndex(index: Int) {
    val player: MusicPlayer = get<MusicPlayer>()
    val subscription: Subscription = get<Subscription>()
    model.createPlaylist(context!!).then { playlist ->
      val indexOfPositionInPlaylist = model.indexOfPositionInPlaylist(playlist, index)
      // Both a position missing from the playlist (-1) and a non-subscriber throw NotFreeError, so
      // either case shows the free alert.
      if (indexOfPositionInPlaylist > -1 && subscription.isSubscribed()) {
        player.playPlaylist(playlist, indexOfPositionInPlaylist)
      } else {
        throw NotFreeError()
      }
    }.failUi {
      Analytics.reportError(analyticsName, it.message ?: it.toString())
      handleError(it)
    }
  }

  private fun handleError(exception: Exception) {
    // Other exceptions are only reported to Analytics and otherwise dropped.
    if (exception is NotFreeError) {
      EventBus.getDefault().post(MainFragment.ShowFreeAlert())
    }
  }
}
