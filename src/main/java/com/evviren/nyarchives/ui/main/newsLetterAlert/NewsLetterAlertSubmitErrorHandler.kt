/*
 * Handles a newsletter opt-in failure by showing a non-cancelable error alert whose OK button
 * closes both the alert and the fragment.
 */
package com.evviren.nyarchives.ui.main.newsLetterAlert

import android.app.AlertDialog
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics

internal class NewsLetterAlertSubmitErrorHandler(val fragment: NewsLetterAlertFragment): (Exception) -> Unit {
    override fun invoke(error: Exception) {
        AlertDialog.Builder(fragment.context)
            .setCancelable(false)
            .setPositiveButton("OK", NewsLetterAlertDialogClickListener(this))
            .setMessage(R.string.unable_to_communicate)
            .setTitle(R.string.error)
            .create()
            .show().also {
                // Reported after the alert is shown, using the exception's toString when it has no
                // message.
                Analytics.reportError("news letter opt in", error.message ?: error.toString())
            }
        return
    }
}
