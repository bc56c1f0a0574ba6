/*
 * Opens the album list by pushing a new AlbumFragment onto the current navigator, and does nothing
 * when no navigator is available.
 */
package com.evviren.nyarchives.ui.main.details.playlistDetails

import com.evviren.nyarchives.ui.main.SectionNavigationFragment
import com.evviren.nyarchives.ui.main.albumList.AlbumFragment

internal object PushAlbumAction : () -> Unit {
    override fun invoke() {
        SectionNavigationFragment.currentNavigator?.get()?.push(AlbumFragment())
    }
}
