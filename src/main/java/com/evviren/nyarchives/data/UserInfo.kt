/*
 * Gson maps the JSON keys "_id" and "username" onto id and userName; the other fields match by
 * name.
 */
package com.evviren.nyarchives.data

import com.google.gson.annotations.SerializedName

data class UserInfo(
        @SerializedName("_id") val id: String,
        val email: String,
        val verified: String,
        val name: String,
        @SerializedName("username") val userName: String)
