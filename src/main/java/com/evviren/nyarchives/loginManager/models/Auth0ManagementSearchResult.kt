/*
 * Holds a Gson-mapped search result: the users whose email matched, plus the settings for a link
 * modal.
 */
package com.evviren.nyarchives.loginManager.models

import com.google.gson.annotations.SerializedName

data class Auth0ManagementSearchResult(
    @SerializedName("emailMatches")
    var emailMatches: List<Auth0User>? = null,
    @SerializedName("linkModalType")
    var linkModalType: LinkModalType? = null
)
