package com.evviren.nyarchives.data.subscription

import com.google.gson.annotations.SerializedName

/**
 * Class used for generating mapping-values for an API response from Subscription-Plans
 * Containing details for a single header image
 */
data class PlanHeaderImage(

    @SerializedName("title")
    var title: String? = null,

    //Url for image
    @SerializedName("url")
    var url: String? = null

)
