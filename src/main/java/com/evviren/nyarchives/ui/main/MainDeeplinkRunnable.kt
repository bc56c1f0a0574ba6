/*
 * Switches the main fragment to the home screen first, then has its deeplink handler check for a
 * pending deeplink, passing the activity only through a weak reference.
 */
package com.evviren.nyarchives.ui.main

import com.evviren.nyarchives.R
import java.lang.ref.WeakReference

internal class MainDeeplinkRunnable(private val fragment: MainFragment) : Runnable {

    override fun run() {
        fragment.displayScreen(R.id.nav_home)
        fragment.deeplinkingHandler.checkIfShouldHandleAnyPendingDeeplink(WeakReference(fragment.activity))
    }
}
