package com.evviren.nyarchives.contentful

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Converter so that each request to Contentful will be deserialized as a JSONObject
 */
class JSONDeserializer : ResponseDeserializable<JsonObject> {
	override fun deserialize(content: String): JsonObject {
		val parser: Parser = Parser()
		return when {
			// "OK" is matched exactly and "created" case-insensitively; both give an empty object
			// instead of parsing.
			content == "OK" -> {
				JsonObject()
			}
			content.toLowerCase() == "created" -> {
				JsonObject()
			}
			else -> {
				// The cast fails if the body parses to a JSON array.
				parser.parse(StringBuilder(content)) as JsonObject
			}
		}
	}
}
