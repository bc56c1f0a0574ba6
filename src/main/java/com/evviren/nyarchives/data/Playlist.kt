/*
 * Playlist record read through Gson, which maps the JSON key _id to id; toString yields only the
 * title.
 */
package com.evviren.nyarchives.data

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Playlist(
    @SerializedName("_id") val id: String,
    var title: String,
    val userId: String = "",
    var userName: String,
    val createdAt: Date,
    val displayDate: DisplayDate,
    var tracks: MutableList<PlaylistTrack>,
    var assetIds: MutableList<String?>,
    var type: String
) {
    override fun toString(): String {
        return title
    }
}
