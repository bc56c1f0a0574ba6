/*
 * Holds per-user flags and an optional subscription, all mutable and defaulting to false or null.
 */
package com.evviren.nyarchives.loginManager.models

data class UserMetadata(
    var verification_email_sent: Boolean = false,
    var firstLogin: Boolean = false,
    var subscription: Subscription? = null,
)
