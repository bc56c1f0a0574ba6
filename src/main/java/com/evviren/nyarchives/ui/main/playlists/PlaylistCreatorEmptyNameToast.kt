/*
 * Shows a short toast saying that a playlist name can't be empty in the given context.
 */
package com.evviren.nyarchives.ui.main.playlists

import android.content.Context
import android.widget.Toast

internal object PlaylistCreatorEmptyNameToast: (Context) -> Unit {
    override fun invoke(context: Context) {
        Toast.makeText(context, "Playlist name can't be empty", Toast.LENGTH_SHORT).show()
    }
}
