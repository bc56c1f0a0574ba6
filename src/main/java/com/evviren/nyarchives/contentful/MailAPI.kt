/*
 * Describes a POST of a Mail object's JSON to the emails action with no query parameters, and does
 * nothing with the response.
 */
package com.evviren.nyarchives.contentful

import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.Mail

class MailAPI(private val mail: Mail) : ContentfulAction {
	override val action: String
			get() = "emails"

	override val encoding: String
			get() = "application/json"

	override val method: ContentfulAction.Method
			get() = ContentfulAction.Method.Post

	/**
	 * Serialized again on every read of body.
	 */
	override val body: String
			get() = mail.json()

	override fun process(json: JsonObject) {
	}

	override fun parameters(): List<Pair<String, Any>>? = null
}
