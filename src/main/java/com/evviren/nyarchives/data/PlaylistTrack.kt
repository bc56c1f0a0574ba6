/*
 * Gson-mapped track reference taking id and type from _id and _type.
 */
package com.evviren.nyarchives.data

import com.google.gson.annotations.SerializedName

data class PlaylistTrack(
    @SerializedName("_id") val id: String,
    @SerializedName("_type") val type: String
)
