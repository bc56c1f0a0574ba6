/*
 * Shared dialog button listener that only closes the dialog it belongs to.
 */
package com.evviren.nyarchives.ui.main.contact

import android.content.DialogInterface

object DismissDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
    }
}
