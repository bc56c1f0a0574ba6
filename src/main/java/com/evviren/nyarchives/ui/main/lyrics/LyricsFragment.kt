/*
 * Shows the lyrics of one track. showForTrackId pushes it with the id in its arguments. On each
 * new view it observes the fragment-scoped view model, and it configures the model only when no
 * value is loaded yet, so a recreated view reuses the lyrics already fetched. A missing id and
 * missing lyrics each show their own error alert.
 */
package com.evviren.nyarchives.ui.main.lyrics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import org.jetbrains.anko.alert

/**
 * The lyrics of one track, found by its Contentful id or its track id.
 */
class LyricsFragment : Fragment() {

    companion object {
        private const val TrackIdKey = "TrackIdKey"

        /**
         * Does nothing when no navigator is current.
         */
        fun showForTrackId(trackId: String) {
            SectionNavigationFragment.currentNavigator?.get()?.push(LyricsFragment().apply {
                arguments = Bundle().apply { putString(TrackIdKey, trackId) }
            })
        }
    }

    /**
     * Set in onViewCreated. The fragment-scoped provider returns the same instance each time the
     * view is rebuilt.
     */
    private lateinit var viewModel: LyricsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.lyrics_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(LyricsViewModel::class.java)
        viewModel.trackAndLyrics.observe(viewLifecycleOwner, Observer { trackAndLyrics ->
            val lyrics = trackAndLyrics?.lyrics
            // A null result and a result with null lyrics both end in the alert.
            if (lyrics == null) {
                context?.alert("Lyrics unavailable", init = ErrorAlertDialogTwo)?.show()
            } else {
                view.findViewById<TextView>(R.id.lyrics_title).text = lyrics.songTitle
                view.findViewById<TextView>(R.id.lyrics_text).text = lyrics.lyrics
                Analytics.reportView("Lyrics: ${lyrics.songTitle}")
            }
        })
        val trackId = arguments?.getString(TrackIdKey)
        // With no id, only the alert shows. The observer stays attached but never gets a value.
        if (trackId == null) {
            context?.alert("Unable to show lyrics", init = ErrorAlertDialogOne)?.show()
        } else if (viewModel.trackAndLyrics.value == null) {
            viewModel.configure(trackId)
        }
    }
}
