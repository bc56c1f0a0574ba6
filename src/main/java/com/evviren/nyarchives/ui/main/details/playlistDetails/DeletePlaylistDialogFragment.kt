/*
 * Asks the user to confirm deleting a playlist, using an AlertDialog with yes and cancel buttons;
 * the caller sets onConfirm before showing it.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.evviren.nyarchives.R

class DeletePlaylistDialogFragment : DialogFragment() {

    /**
     * A plain field, not kept in arguments or saved state; the yes button runs it after
     * dismissing, and if it is null, yes just closes the dialog.
     */
    var onConfirm: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.
                setTitle(R.string.delete_playlist).
                setMessage(R.string.delete_playlist_message).
                setPositiveButton(R.string.yes)   { _, _ -> dismiss() ; onConfirm?.invoke() }.
                setNegativeButton(R.string.cancel) { _, _ -> dismiss() }
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
}
