/*
 * Pairs a nullable, mutable playlist list with nullable user info.
 */
package com.evviren.nyarchives.data

data class PlaylistsResponse(
    val playlists: MutableList<Playlist>?,
    val userInfo: UserInfo?
)
