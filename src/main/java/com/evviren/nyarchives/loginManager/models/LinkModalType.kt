/*
 * Describes a modal through its type string and a showModal flag, which is false by default.
 */
package com.evviren.nyarchives.loginManager.models

import com.google.gson.annotations.SerializedName

data class LinkModalType(

    @SerializedName("modalType")
    var modalType: String? = null,

    @SerializedName("showModal")
    var showModal: Boolean = false

)
