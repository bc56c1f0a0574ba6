/*
 * Text watcher for the account-linking dialog that hides the confirmation error message once the
 * watched field holds any text.
 */
package com.evviren.nyarchives.ui.main.account

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.evviren.nyarchives.R
import org.jetbrains.anko.runOnUiThread

class LinkingAccountTextWatcher(private val fragment: LinkingAccountDialogFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on the UI thread because it changes a view, and is skipped when the fragment has no
        // context.
        fragment.context?.runOnUiThread {
            // Assumes s is non-null; emptying the field leaves the error's visibility unchanged.
            if (s!!.isNotEmpty()) {
                // Hide error message when we change
                fragment.view!!.findViewById<TextView>(R.id.confirm_error_message).visibility = View.GONE
            }
        }
    }
}
