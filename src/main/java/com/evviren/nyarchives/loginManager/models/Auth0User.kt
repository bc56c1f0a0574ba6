/*
 * Maps one user record from JSON through Gson, with each field bound to the key named in its
 * annotation.
 */
package com.evviren.nyarchives.loginManager.models

import com.google.gson.annotations.SerializedName

/**
 * Only email_verified has a non-null default (false), and username is read from the JSON key
 * userName, not username.
 */
data class Auth0User(

    @SerializedName("email")
    var email: String? = null,

    @SerializedName("email_verified")
    var email_verified: Boolean = false,

    @SerializedName("userName")
    var username: String? = null,

    @SerializedName("nickname")
    var nickname: String? = null,

    @SerializedName("user_id")
    var user_id: String? = null,

    @SerializedName("identities")
    var identities: List<Identity>? = null,

    @SerializedName("user_metadata")
    var user_metadata: UserMetadata? = null,
)
