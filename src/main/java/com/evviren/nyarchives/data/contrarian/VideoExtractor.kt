/*
 * Pulls embedded videos out of an HTML fragment: Jsoup parses it, each iframe with attributes
 * becomes a VideoInfo with its size and an id from the last path component of its src, and the
 * list is returned.
 */
package com.evviren.nyarchives.data.contrarian

import android.util.Size
import com.evviren.nyarchives.extensions.lastPathComponent
import com.evviren.nyarchives.utils.Measurement
import org.jsoup.Jsoup

class VideoExtractor(var sourceString: String) {

    fun extract(): List<VideoInfo> {
        val videos = mutableListOf<VideoInfo>()

        // addAll runs only after mapNotNull has finished, so an exception while mapping any single
        // iframe leaves the whole result empty.
        try {
            val doc = Jsoup.parse(sourceString)
            videos.addAll(
                doc.select("iframe").mapNotNull {
                    val attributes = it.attributes()

                    // Iframes without any attributes are skipped
                    if (attributes.count() > 0) {
                        val url = attributes["src"]
                        val size = Size(Measurement(attributes["width"]).calculatedValue().toInt(), Measurement(attributes["height"]).calculatedValue().toInt())
                        VideoInfo(size, url.lastPathComponent())
                    } else {
                        null
                    }
                }
            )

        } catch (e: Exception) {
            // Unparsable markup yields no videos
        }
        return videos
    }
}
