/*
 * Lets a view model resolve string resources through its owning Application.
 */
package com.evviren.nyarchives.extensions

import android.app.Application
import androidx.lifecycle.AndroidViewModel

fun AndroidViewModel.getString(resId: Int): String {
    return getApplication<Application>().resources.getString(resId)
}
