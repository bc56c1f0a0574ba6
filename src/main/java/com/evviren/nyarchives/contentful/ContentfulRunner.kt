package com.evviren.nyarchives.contentful

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.evviren.nyarchives.loginManager.LoginManager
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.then
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Sends a ContentfulAction with its HTTP method and bearer token. Resolves with the action's
 * processed result.
 */
class ContentfulRunner : KoinComponent, AnkoLogger {
    private var loginManager: LoginManager = get()


    /**
     * Map a status code to an exception, or null when it is a success
     *
     * @param statusCode the response code
     */
    private fun processStatus(statusCode: Int): Exception? {

        info { "ContentfullRunner processStatus: $statusCode" }

        // Order matters. 304 is matched before the 300..599 range, so it reports no changes rather
        // than an invalid response.
        return when {
            // Bad request or unauthorized
            statusCode == 400 || statusCode == 401 -> UserNotValidException()

            // Not modified
            statusCode == 304 -> NetworkErrorNoChanageException()

            // If its successful then carry-on
            statusCode in 200..299 -> null

            // Redirects and error responses
            statusCode in 300..599 -> InvalidResponseException()

            // Lets catch all out any other status code that we dont understand so we know about it
            else -> UnknownRunnerError()
        }
    }

    /**
     * POST action
     */
    private fun post(url: String, action: ContentfulAction, headers: Map<String, String>) =
        url.httpPost(action.parameters())
            .header(
                (action.encoding?.let { headers.plus("Content-Type" to it) } ?: headers)
                )
            .body(action.body ?: "")
            .promise()
    /**
     * PUT action
     */
    private fun put(url: String, action: ContentfulAction, headers: Map<String, String>) =
        url.httpPut(action.parameters())
            .header(
                (action.encoding?.let { headers.plus("Content-Type" to it) } ?: headers)
                )
            .body(action.body ?: "")
            .promise()

    /**
     * GET action
     */
    private fun get(url: String, parameters: List<Pair<String, Any?>>?, headers: Map<String, String>) = url.httpGet(parameters)
        .header(headers)
        .promise()

    /**
     * Run the action against the API
     *
     * @param action the action of type ContentfulAction
     * @return the result of running the action or an execption
     */
    fun run(action: ContentfulAction) : Promise<Any?, Exception> {
        val url = ContentfulURLBuilder().buildURL(action.action)
        // The bearer is read on every run, so a refreshed login applies to the next request.
        val headers : Map<String, String> = mapOf(
            "Authorization" to "Bearer ${loginManager.bearer}"
                                                 )


        // A separate deferred lets Fuel errors be mapped to the runner's own exceptions before
        // callers see them.
        val deferred = deferred<Any?, Exception>()


        when (action.method) {
            ContentfulAction.Method.Get -> {
                get(url, action.parameters(), headers)
            }
            ContentfulAction.Method.Put -> {
                put(url, action, headers)
            }
            ContentfulAction.Method.Post -> {
                post(url, action, headers)
            }
        }.then { (_, response, json) ->
            processStatus(response.statusCode)?.also { throw it }
            if (action is ContentfulSync) {
                action.processFTS5(json)
            } else {
                action.process(json)
            }
        }.success { ret -> deferred.resolve(ret) }
            .fail { ex ->
                if (ex is FuelError) {
                    // A FuelError carries its response, so its status is mapped like a completed
                    // one. If that status maps to success, the original error is kept.
                    val resp = ex.response.statusCode
                    processStatus(resp)?.let {
                        deferred.reject(it)
                        error { it.localizedMessage ?: "Unknown fuel error"}
                    } ?: deferred.reject(ex)
                } else {
                    deferred.reject(ex)
                }
            }

        return deferred.promise
    }
}
