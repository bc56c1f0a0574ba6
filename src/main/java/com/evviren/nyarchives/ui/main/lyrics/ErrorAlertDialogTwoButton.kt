/*
 * Click handler that ignores the dialog it receives and does nothing.
 */
package com.evviren.nyarchives.ui.main.lyrics

import android.content.DialogInterface

object ErrorAlertDialogTwoButton : (DialogInterface) -> Unit {
//Do nothing
override fun invoke(dialog: DialogInterface) {
}

}
