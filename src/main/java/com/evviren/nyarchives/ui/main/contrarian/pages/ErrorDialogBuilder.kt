/*
 * Anko alert builder that sets an "error" title and a single OK button, used by the pagination
 * runnable when a refresh fails.
 */
package com.evviren.nyarchives.ui.main.contrarian.pages

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

internal object ErrorDialogBuilder : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) = with(builder) {
        title = "error"

        positiveButton("OK") {
            // the button only dismisses the dialog
        }
    }
}
