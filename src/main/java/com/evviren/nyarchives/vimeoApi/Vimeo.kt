/*
 * Fetches a video's JSON in a kovenant task, from the address that Servers.address gives for the
 * API URL. The parsed object is wrapped in VimeoVideo, which picks out thumbnails and streams when
 * asked.
 */
package com.evviren.nyarchives.vimeoApi

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.evviren.nyarchives.Servers
import com.github.kittinunf.fuel.httpGet
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task

/**
 * The video API: a video's thumbnails and streams by its id.
 */
class Vimeo {
    fun video(id: String): Promise<VimeoVideo, Exception> = task {
        val (_, response, result) = Servers.address("https://api.vimeo.com/videos/$id").httpGet().responseString()
        // Only 200 counts as success. A 404 for id 123 fails the promise with "Video 123: status
        // 404".
        if (response.statusCode != 200) throw VideoError("Video $id: status ${response.statusCode}")
        // result.get() throws the request's error when there is no body, and that also fails the
        // promise.
        VimeoVideo(Parser.default().parse(StringBuilder(result.get())) as JsonObject)
    }
}

class VimeoVideo(private val json: JsonObject) {
    fun largestThumb(): VimeoPicture? =
        json.obj("pictures")?.array<JsonObject>("sizes")?.maxByOrNull { it.long("width") ?: 0 }?.let {
            VimeoPicture(it.string("link")!!, it.long("width"), it.long("height"))
        }

    fun stream(quality: VimeoStream.Quality): VimeoStream? =
        json.array<JsonObject>("files")?.firstOrNull { it.string("quality") == quality.value }?.let {
            VimeoStream(it.string("link")!!)
        }
}

class VimeoPicture(val link: String, val width: Long?, val height: Long?)

class VimeoStream(val link: String) {
    enum class Quality(val value: String) {
        HLS("hls")
    }
}

class VideoError(message: String) : Exception(message)
