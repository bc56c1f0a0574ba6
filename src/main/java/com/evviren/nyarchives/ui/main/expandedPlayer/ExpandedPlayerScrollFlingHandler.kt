/*
 * Relays scroll and fling events from ScrollViewFling to the expanded player fragment's listener,
 * which decides how the container animates; a fling is reported as a contraction.
 */
package com.evviren.nyarchives.ui.main.expandedPlayer

import com.evviren.nyarchives.utils.ScrollViewFling

class ExpandedPlayerScrollFlingHandler(private val fragment: ExpandedPlayerFragment) : ScrollViewFling.onFlingHandler {
    override fun animateExpandedPlayerContainerToBottom() {
        fragment.listener?.animateExpandedPlayerContainerToBottom()
    }

    override fun animateExpandedPlayerContainerToTop() {
        fragment.listener?.animateExpandedPlayerContainerToTop()
    }

    /**
     * Without a listener the scroll is reported as 0.
     */
    override fun onScroll(distanceY: Float): Int {
        return fragment.listener?.onScroll(distanceY) ?: 0
    }

    override fun onFling() {
        fragment.listener?.onPlayerContracted()
    }
}
