/*
 * Supplies an Anko alert-builder block that titles the dialog "error" and adds an OK button.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal val ErrorAlertConfig: AlertBuilder<out DialogInterface>.() -> Unit = {
    title = "error"
    positiveButton("OK", ErrorAlertOkAction)
}
