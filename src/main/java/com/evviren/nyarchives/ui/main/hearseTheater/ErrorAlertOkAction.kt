/*
 * Click handler passed to the OK button in ErrorAlertConfig; its lambda body is empty.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.content.DialogInterface

internal val ErrorAlertOkAction: (DialogInterface) -> Unit = {
}
