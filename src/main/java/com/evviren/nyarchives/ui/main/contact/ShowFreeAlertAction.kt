/*
 * Opens the free-tier alert fragment through the contact form's fragment manager; the item
 * listener runs it on the UI thread.
 */
package com.evviren.nyarchives.ui.main.contact

import android.content.Context
import com.evviren.nyarchives.ui.main.freeAlert.FreeAlertFragment

class ShowFreeAlertAction(val form: ContactForm) : (Context) -> Unit {
    override fun invoke(p: Context) {
        FreeAlertFragment().show(form.fragmentManager!!,"freeAlert")
    }
}
