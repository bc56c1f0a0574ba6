/*
 * When the alert's button is clicked, dismisses the alert, then the handler's fragment.
 */
package com.evviren.nyarchives.ui.main.newsLetterAlert

import android.content.DialogInterface

internal class NewsLetterAlertDialogClickListener(private val handler: NewsLetterAlertSubmitErrorHandler) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
        handler.fragment.dismiss()
    }
}
