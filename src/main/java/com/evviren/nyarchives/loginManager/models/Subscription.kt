/*
 * Records a subscription's plan, type, statuses and timestamps, with every field a nullable string
 * that defaults to null.
 */
package com.evviren.nyarchives.loginManager.models

data class Subscription (
    var data_last_updated_at:String? = null,
    var plan:String? = null,
    var type: String? = null,
    var status: String? = null,

    var stripe_status: String? = null,

    var id: String? = null,

    var created_at: String? = null,

    var will_renew_at: String? = null,


)
