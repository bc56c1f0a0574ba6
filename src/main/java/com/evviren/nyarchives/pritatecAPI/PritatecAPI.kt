/*
 * Reports device details and track listens to a remote endpoint as Fuel GET requests with query
 * parameters, and exposes each call as a Kovenant promise. getDevice builds the device parameter
 * list, which reportDevice extends with the token, while reportTrack builds its own shorter list.
 * Both calls resolve only when the JSON response's status field equals "ok".
 */
package com.evviren.nyarchives.pritatecAPI

import android.content.Context
import android.os.Build
import android.provider.Settings

import com.github.kittinunf.fuel.httpGet
import com.evviren.nyarchives.R
import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.contentful.promise
import com.evviren.nyarchives.data.InvalidData

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then

class PritatecAPI(var context: Context) {

    /**
     * Builds a new list on each call, so a caller can append parameters such as the token without
     * affecting other requests.
     */
    private fun getDevice(): MutableList<Pair<String, Any?>> {
        val list = mutableListOf<Pair<String, Any?>>()

        fun getIsWideScreen(): Boolean {
            val res = context.resources
            // Treats missing resources as not wide, so the device type falls back to "Phone".
            return res?.getBoolean(R.bool.isWideScreen) ?: false
        }

        fun getDeviceType(): String {
            return if (getIsWideScreen()) {
                "Tablet"
            } else {
                "Phone"
            }
        }

        list.add("client_id" to "CLIENT_ID_PLACEHOLDER")
        list.add("platform" to "Android")
        list.add("os" to Build.VERSION.RELEASE)
        list.add("version" to "1.21")
        // The Android ID serves as the uuid; a null from getString is allowed by the Any? pair
        // type.
        list.add("uuid" to Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        list.add("type" to getDeviceType())

        return list
    }

    fun reportDevice(jwt: String): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        val list = getDevice()
        list.add("token" to jwt)

        Servers.address("https://api.music-vault.example/device")
                .httpGet(list)
                .promise() then { result ->
                    val (_, _, json) = result
                    if (json.string("status") != "ok")
                        throw InvalidData()
                } success {
                    deferred.resolve()
                } fail {
                    deferred.reject(it)
                }

        return deferred.promise
    }

    fun reportTrack(jwt: String, trackId: String, secondsPlayed: Int): Promise<Unit, Exception> {
        val url = Servers.address("https://api.music-vault.example/track/$trackId/listen")
        val list = mutableListOf<Pair<String, Any?>>()
        val deferred = deferred<Unit, Exception>()
        list.add("token" to jwt)
        // The seconds go out as a string query value, so 95 becomes played=95.
        list.add("played" to secondsPlayed.toString())
        list.add("client_id" to "CLIENT_ID_PLACEHOLDER")

        url.httpGet(list)
                .promise() then { result ->
                    val (_, _, json) = result
                    if (json.string("status") != "ok")
                        throw InvalidData()
                } success {
                    deferred.resolve()
                } fail {
                    deferred.reject(it)
                }

        return deferred.promise
    }
}
