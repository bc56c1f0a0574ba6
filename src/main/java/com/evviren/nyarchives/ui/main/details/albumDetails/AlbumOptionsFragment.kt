/*
 * Bottom sheet that offers cancel and add-to-playlist; both buttons dismiss the sheet, and
 * add-to-playlist then passes its own button id to `actionHandler`.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evviren.nyarchives.R

class AlbumOptionsFragment : BottomSheetDialogFragment() {
    /**
     * Set by the caller; while it is null, add-to-playlist only dismisses the sheet.
     */
    var actionHandler: ((Int) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.album_options_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set click listeners on buttons
        addClickListeners(view)
    }

    private fun addClickListeners(view: View) {
        view.findViewById<TextView>(R.id.cancel_button).apply {
            setOnClickListener {
                dismiss()
            }
        }
        view.findViewById<TextView>(R.id.add_to_playlist_button).apply {
            setOnClickListener {
                // The sheet is dismissed before the handler runs, so the handler acts after the
                // sheet is closed.
                dismiss()
                actionHandler?.invoke(R.id.add_to_playlist_button)
            }
        }
    }
}
