/*
 * Posts a ThemeCheckRunnable to the fragment's view on each theme change; nothing is posted while
 * the view is null.
 */
package com.evviren.nyarchives.ui.main.contrarian

import androidx.lifecycle.Observer

class PageThemeObserver(val fragment: ContrarianFragment) : Observer<PageTheme> {
    override fun onChanged(theme: PageTheme?) {
        fragment.view?.post(
            ThemeCheckRunnable(
                this,
                theme
            )
        )
    }
}
