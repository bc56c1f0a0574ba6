/*
 * Turns a Fuel request into a Kovenant promise by running the blocking JSON deserialization in a
 * background task and settling a deferred with the outcome. A successful result resolves with the
 * request, response and parsed object. A Failure result or an exception from the task rejects.
 */
@file:JvmName("ContentfulRunnerKt")

package com.evviren.nyarchives.contentful

import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task

/**
 * Promise extension for fuel request with deserializer for JSON
 */
fun Request.promise(): Promise<kotlin.Triple<Request, Response, JsonObject>, Exception> {
    val deferred = deferred<Triple<Request, Response, JsonObject>, Exception>()

    task {
        this.responseObject(JSONDeserializer())
    }.success {
        val res = it.third

        when (res) {
            is Result.Success -> {
                deferred.resolve(Triple(it.first, it.second, res.value))
            }
            is Result.Failure -> {
                // A Failure result rejects with its error, which lets the caller read the HTTP
                // status from it.
                deferred.reject(res.error)
            }
        }

    }.fail {
        // This handles exceptions thrown by the task itself rather than failures reported in its
        // Result.
        deferred.reject(it)
    }

    return deferred.promise
}
