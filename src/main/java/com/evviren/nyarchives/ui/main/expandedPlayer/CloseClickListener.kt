/*
 * Reports a click on the close control as onPlayerContracted to the fragment's listener, if one is
 * set.
 */
package com.evviren.nyarchives.ui.main.expandedPlayer

import android.view.View

internal class CloseClickListener(private val fragment: ExpandedPlayerFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.listener?.onPlayerContracted()
    }
}
