/*
 * Shows album actions in a bottom sheet inflated from album_details_actions. Once the view exists,
 * addClickListeners wires every button so that a tap first dismisses the sheet and then, if a
 * handler is set, passes that button's id to actionHandler.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evviren.nyarchives.R

/**
 * Bottom sheet with cancel, download, add-to-playlist and lyrics choices. All but cancel report
 * their button id through actionHandler; a layout without the lyrics button leaves it out.
 */
open class AlbumDetailsActionFragment: BottomSheetDialogFragment()   {

    /**
     * Receives the resource id of the tapped button, such as R.id.download_button, so one callback
     * can branch over every choice. While it is null, taps still dismiss but nothing is reported.
     */
    var actionHandler: ((menuItemId: Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.album_details_actions, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            addClickListeners(view)
        }

        /**
         * Open so subclasses can change the wiring. The cancel, download and add-to-playlist
         * lookups are not null-checked, so the layout must provide those ids, while the lyrics
         * lookup tolerates absence.
         */
        open fun addClickListeners(view: View) {
            view.findViewById<TextView>(R.id.cancel_button).apply {
                setOnClickListener {
                    dismiss()
                }
            }
            view.findViewById<TextView>(R.id.download_button).apply {
                setOnClickListener {
                    // Dismissing before invoking means the handler runs after the sheet has
                    // already been asked to close.
                    dismiss()
                    actionHandler?.apply {
                        invoke(R.id.download_button)
                    }
                }
            }
            view.findViewById<TextView>(R.id.view_lyrics_button)?.setOnClickListener {
                dismiss()
                actionHandler?.invoke(R.id.view_lyrics_button)
            }
            view.findViewById<TextView>(R.id.add_to_playlist_button).apply {
                setOnClickListener {
                    dismiss()
                    actionHandler?.apply {
                        invoke(R.id.add_to_playlist_button)
                    }
                }
            }
        }
}
