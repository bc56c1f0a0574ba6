/*
 * Shows a thank-you dialog that can't be cancelled once a message is sent; its OK button closes
 * both the dialog and the contact form.
 */
package com.evviren.nyarchives.ui.main.contact

import android.app.AlertDialog
import com.evviren.nyarchives.R

class SendMailSuccessAction(val form: ContactForm) : (Unit) -> Unit {
    override fun invoke(p: Unit) {
        AlertDialog.Builder(form.context).setCancelable(false).setPositiveButton("OK",
                DismissFormClickListener(form)).setMessage(R.string.message_sent).setTitle(R.string.thank_you).create().show()
    }
}
