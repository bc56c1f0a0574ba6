/*
 * Adds a remove-from-playlist action to the album track actions. It inflates its own layout and
 * hides that button when the arguments mark the track as not removable. A click on the button
 * dismisses the fragment, then passes the button's id to actionHandler.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.details.albumDetails.AlbumDetailsActionFragment

class PlaylistTrackOptions : AlbumDetailsActionFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.playlist_details_actions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments the remove button stays visible, and so does an absent flag, since
        // getBoolean then returns false only when the key is present with that value.
        arguments?.let { args ->
            val isActionPossible = args.getBoolean(view.context.getString(R.string.EXTRA_IS_TRACK_REMOVABLE))
            if (!isActionPossible) {
                val removeFromPlaylistBtn = requireView().findViewById<TextView>(R.id.remove_from_playlist_button)
                removeFromPlaylistBtn.visibility = View.GONE
            }
        }
    }

    override fun addClickListeners(view: View) {
        super.addClickListeners(view)
        // The base listeners are wired first, so this layout must still hold whatever views
        // super.addClickListeners looks up.
        view.findViewById<TextView>(R.id.remove_from_playlist_button).setOnClickListener {
            // Dismissing happens before the handler runs, so the handler sees the options already
            // closed.
            dismiss()
            actionHandler?.invoke(R.id.remove_from_playlist_button)
        }
    }
}
