/*
 * An immutable playlist row whose generated equals compares all fields, including the nullable
 * ids.
 */
package com.evviren.nyarchives.playlist

import java.net.URL

data class TrackData(
    val artist: String,
    val trackTitle: String,
    val albumTitle: String,
    val trackNumber: Int,
    val imageURL: URL,
    val albumId: String?,
    val trackId: String?,
    val trackContenfulId: String?,
    val pritatecId: String?,
    val free: Boolean
)
