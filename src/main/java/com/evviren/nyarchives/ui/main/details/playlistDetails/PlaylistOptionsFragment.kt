/*
 * Shows a bottom sheet with add, edit, delete and cancel actions for a playlist. The caller sets
 * the three callbacks, and setupListeners binds each button once the view exists.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evviren.nyarchives.R

class PlaylistOptionsFragment : BottomSheetDialogFragment() {

    /**
     * These callbacks are plain fields; if one is left null, its button only closes the sheet.
     */
    var onEditPlaylist: (() -> Unit)? = null
    var onAddToPlaylist: (() -> Unit)? = null
    var onDeletePlaylist: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.playlist_options_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here because the view!! calls in setupListeners need the view that onCreateView
        // returned.
        setupListeners()
    }

    private fun setupListeners() {
        // Each handler dismisses the sheet before running its callback, so the sheet is already
        // closed whatever the callback shows next.
        view!!.findViewById<TextView>(R.id.add_to_playlist_btn).setOnClickListener {
            dismiss()
            onAddToPlaylist?.invoke()
        }

        view!!.findViewById<TextView>(R.id.edit_playlist_btn).setOnClickListener {
            dismiss()
            onEditPlaylist?.invoke()
        }

        view!!.findViewById<TextView>(R.id.delete_playlist_btn).setOnClickListener {
            dismiss()
            onDeletePlaylist?.invoke()
        }

        view!!.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }
    }
}
