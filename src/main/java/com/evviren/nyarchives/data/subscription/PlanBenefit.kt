package com.evviren.nyarchives.data.subscription

import com.google.gson.annotations.SerializedName

/**
 * Class used for generating mapping-values for an API response from Subscription-Plans
 * Containing data for a single plan-item's "benefit-text"
 */
data class PlanBenefit(

    @SerializedName("benefitTitle")
    var title: String? = null,

    @SerializedName("planBenefit")
    var benefit: String? = null,

    @SerializedName("positionNumber")
    var position: Int? = null

)
