/*
 * Holds one login identity of a user: its provider, connection, token, expiry, and whether it is
 * social.
 */
package com.evviren.nyarchives.loginManager.models

data class Identity(

    var provider: String? = null,

    var access_token: String? = null,

    var expires_in: String? = null,

    var user_id: String? = null,

    var connection: String? = null,

    var isSocial: Boolean = false

)
