/*
 * Gson fills this mutable data class from a JSON subscription plan object. Every property is
 * nullable and defaults to null, so any key missing from the JSON leaves its property null.
 */
package com.evviren.nyarchives.data.subscription

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "id" maps to planId and "planBenefit" maps to planBenefits. Price is kept as text,
 * not a number. The header image and each benefit are parsed into nested objects.
 */
data class SubscriptionPlan(
    @SerializedName("id")
    var planId: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("buyButtonText")
    var buyButtonText: String? = null,
    @SerializedName("displayName")
    var displayName: String? = null,
    @SerializedName("planDescription")
    var planDescription: String? = null,
    @SerializedName("planHeaderImage")
    var planHeaderImage: PlanHeaderImage? = null,
    @SerializedName("benefitsJSON")
    var benefitsJSON: List<String>? = null,
    @SerializedName("planBenefit")
    var planBenefits: List<PlanBenefit>? = null,
    @SerializedName("product_id")
    var product_id: String? = null,
    @SerializedName("price")
    var price: String? = null
)
