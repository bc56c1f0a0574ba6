/*
 * Reports landscape orientation from the host activity's configuration; a fragment with no
 * activity reports false.
 */
package com.evviren.nyarchives.extensions

import android.content.res.Configuration

fun androidx.fragment.app.Fragment.isLandscape(): Boolean {
    val configuration: Configuration? = activity?.resources?.configuration
    return configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
}
