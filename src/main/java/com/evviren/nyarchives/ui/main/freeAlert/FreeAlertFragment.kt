package com.evviren.nyarchives.ui.main.freeAlert

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.evviren.nyarchives.R

/**
 * Tells the user that what they asked for is for subscribers only.
 */
class FreeAlertFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.free_alert_title)
            .setMessage(R.string.free_alert_message)
            .setPositiveButton(R.string.ok, null)
            .create()
    }
}
