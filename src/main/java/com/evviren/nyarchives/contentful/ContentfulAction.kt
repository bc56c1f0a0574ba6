/*
 * Describes one runner request: a method defaulting to Get, an action string, optional parameters,
 * body and encoding, and process, which turns the JSON reply into a result.
 */
package com.evviren.nyarchives.contentful

import com.beust.klaxon.JsonObject

interface ContentfulAction {
    enum class Method {
        Get, Post, Put
    }

    val method: Method
        get() {
            return Method.Get
        }

    val action: String

    fun parameters(): List<Pair<String, Any?>>? {
        return null
    }

    val body: String?
        get() { return null }

    val encoding: String?
        get() { return null }

    fun process(json: JsonObject): Any?

}
