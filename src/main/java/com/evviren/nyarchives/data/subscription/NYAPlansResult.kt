package com.evviren.nyarchives.data.subscription

import com.google.gson.annotations.SerializedName

/**
 * Class used for generating mapping-values for an API response from Subscription-Plans
 * Containing the plans' information and prices
 */
data class NYAPlansResult(

    @SerializedName("planInformation")
    var plansInformation: List<SubscriptionPlan>? = null,

    @SerializedName("planPrices")
    var plansPrices: List<SubscriptionPrice>? = null,

    )
