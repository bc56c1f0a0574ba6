/*
 * Orders playlists newest createdAt first by comparing the arguments swapped; a non-Playlist item
 * throws ClassCastException.
 */
package com.evviren.nyarchives.ui.main.playlists

import com.evviren.nyarchives.data.Playlist

class CreatedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as Playlist).createdAt, (p0 as Playlist).createdAt)
    }
}
