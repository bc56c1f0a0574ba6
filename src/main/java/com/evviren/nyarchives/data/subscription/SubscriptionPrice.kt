/*
 * Gson maps a JSON price entry into this data class. The entry ties plan_id and product_id to a
 * name, price and interval.
 */
package com.evviren.nyarchives.data.subscription

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable strings that default to null, so price and interval keep the raw JSON
 * text unparsed.
 */
data class SubscriptionPrice(
    @SerializedName("_id")
    var _id: String? = null,
    @SerializedName("plan_id")
    var plan_id: String? = null,
    @SerializedName("product_id")
    var product_id: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("price")
    var price: String? = null,
    @SerializedName("interval")
    var interval: String? = null
)
