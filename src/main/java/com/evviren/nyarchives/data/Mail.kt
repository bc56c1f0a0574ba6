/*
 * Mail holds a contact message and turns it into a flat JSON string, with the recipient written as
 * its short text. MailTo.fromString maps a label to a recipient, and the subscription flag picks
 * between the subscriber and the plain form for the two letter types.
 */
package com.evviren.nyarchives.data

import com.beust.klaxon.json

data class Mail(val name: String, val from: String, val subject: String, val body: String, val to: MailTo) {
    enum class MailTo(val text: String) {
        Billing("billing"),
        Archivist("archivist"),
        DataUsage("data"),
        Help("help"),
        Neil("neil"),
        NeilSubscribers("neil-subscribers"),
        ArchivistSubscribers("archivist-subscribers"),
        PatronOnly("patron");

        companion object {
            /**
             * Only the Neil and Archivist labels depend on isSubscribed. For example, "Letters for
             * Neil" with true gives NeilSubscribers. Any label that matches nothing gives Help.
             */
            fun fromString(value: String, isSubscribed: Boolean): MailTo {
                return if (isSubscribed) {
                    when (value) {
                        "Letters for Neil" -> NeilSubscribers
                        "Question for The Archivist" -> ArchivistSubscribers
                        "Patron Only" -> PatronOnly
                        "Question About Data Usage" -> DataUsage
                        "Billing Issue" -> Billing
                        else -> Help
                    }
                } else {
                    when (value) {
                        "Letters for Neil" -> Neil
                        "Question for The Archivist" -> Archivist
                        "Patron Only" -> PatronOnly
                        "Question About Data Usage" -> DataUsage
                        "Billing Issue" -> Billing
                        else -> Help
                    }
                }

            }
        }
    }

    fun json(): String {
        // This uses Klaxon's json builder, so "to" holds the short text, such as "billing" for
        // Billing.
        return json {
            obj(
                    "name" to name,
                    "from" to from,
                    "subject" to subject,
                    "body" to body,
                    "to" to to.text
            )
        }.toJsonString()
    }
}
