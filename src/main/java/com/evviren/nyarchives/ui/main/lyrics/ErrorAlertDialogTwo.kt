/*
 * Fills an Anko alert builder with the title "error" and one OK button wired to a handler that
 * does nothing.
 */
package com.evviren.nyarchives.ui.main.lyrics

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

object ErrorAlertDialogTwo : (AlertBuilder<DialogInterface>) -> Unit {
override fun invoke(builder: AlertBuilder<DialogInterface>) {
    builder.title = "error"
    builder.positiveButton("OK", ErrorAlertDialogTwoButton)
}

}
