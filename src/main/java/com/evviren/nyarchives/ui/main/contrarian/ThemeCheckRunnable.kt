/*
 * Passes the observed theme to the fragment's checkContrarianTheme when run.
 */
package com.evviren.nyarchives.ui.main.contrarian

class ThemeCheckRunnable(val observer: PageThemeObserver, val theme: PageTheme?) : Runnable {
    override fun run() {
        observer.fragment.checkContrarianTheme(theme!!)
    }
}
