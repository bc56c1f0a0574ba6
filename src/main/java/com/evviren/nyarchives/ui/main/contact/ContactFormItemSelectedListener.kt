/*
 * Reacts to subject picks in the contact form's spinner. When a non-subscriber picks a restricted
 * item, it shows the free alert, marks the item and resets the selection to entry 0. Any other
 * pick is styled as a normal field. Both paths refresh the send button.
 */
package com.evviren.nyarchives.ui.main.contact

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.evviren.nyarchives.R
import org.jetbrains.anko.runOnUiThread

class ContactFormItemSelectedListener(val form: ContactForm) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // DO NOTHING
    }

    override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if(!form.subscription.isSubscribed() && form.viewModel.arrayList.value!![position].disableForNonSubcribers) {
            form.context?.runOnUiThread(ShowFreeAlertAction(form))
            form.viewModel.handleClickedItem(position)
            adapter?.setSelection(0)
            form.updateSendButton()
        }
        else {
            (view as? TextView)?.setTextAppearance(form.context!!, R.style.ContactFormField)
            form.updateSendButton()
        }
    }
}
