/*
 * Names the subscriptions action and turns its JSON reply into a possibly null Subscription using
 * the stored Context, sending no query parameters.
 */
package com.evviren.nyarchives.contentful

import android.content.Context
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.subscription.Subscription

class SubscriptionAPI(var context: Context) : ContentfulAction {
    override val action: String
        get() = "subscriptions"

    override fun process(json: JsonObject): Subscription? = Subscription.fromJson(json, context)

    override fun parameters(): List<Pair<String, Any>>? = null
}
