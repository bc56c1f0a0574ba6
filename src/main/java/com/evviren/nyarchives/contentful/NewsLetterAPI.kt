/*
 * Describes a PUT to account/settings that sets the newsletter subscription flag, and does nothing
 * with the response.
 */
package com.evviren.nyarchives.contentful

import com.beust.klaxon.JsonObject
import com.beust.klaxon.json

class NewsLetterAPI(var subscribe: Boolean) : ContentfulAction {
	override val action: String
			get() = "account/settings"

	override val encoding: String
			get() = "application/json"

	override val method: ContentfulAction.Method
			get() = ContentfulAction.Method.Put

	override val body: String
			get() = json {
				// Built on each read, so changing subscribe later changes the body, for example
				// {"type":"cdc_newsletter","values":{"subscribed":true}}.
				obj("type" to "cdc_newsletter", "values" to obj("subscribed" to subscribe)).toJsonString()
			}

	override fun process(json: JsonObject) {
	}
}
