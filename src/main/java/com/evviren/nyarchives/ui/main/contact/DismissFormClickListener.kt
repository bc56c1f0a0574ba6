/*
 * Dialog button listener that closes the dialog and then the contact form behind it.
 */
package com.evviren.nyarchives.ui.main.contact

import android.content.DialogInterface

class DismissFormClickListener(val form: ContactForm) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
        form.dismiss()
    }
}
