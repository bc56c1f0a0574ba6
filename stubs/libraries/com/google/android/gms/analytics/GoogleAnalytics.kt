/*
 * Stand-in for Google Analytics v4 (com.google.android.gms:play-services-analytics, which does not
 * resolve here): the tracker members that the app calls. A tracker takes its tracking id from its
 * XML configuration and logs each hit instead of sending it.
 */
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log
import org.xmlpull.v1.XmlPullParser

class GoogleAnalytics private constructor(private val context: Context) {
    companion object {
        private var instance: GoogleAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics =
            instance ?: GoogleAnalytics(context.applicationContext).also { instance = it }
    }

    /** A tracker for the configuration XML resource, whose string ga_trackingId names the property. */
    fun newTracker(configResId: Int): Tracker {
        var trackingId = ""
        val parser = context.resources.getXml(configResId)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.getAttributeValue(null, "name") == "ga_trackingId") {
                trackingId = parser.nextText()
            }
        }
        return Tracker(trackingId)
    }
}

class Tracker(private val trackingId: String) {
    private var screenName: String? = null

    fun setScreenName(name: String?) {
        screenName = name
    }

    fun send(params: Map<String, String>) {
        Log.i("Analytics", "$trackingId hit on ${screenName ?: "-"}: $params")
    }
}

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("t" to "screenview")
    }

    class EventBuilder {
        private val params = mutableMapOf("t" to "event")

        fun setCategory(category: String) = apply { params["ec"] = category }
        fun setAction(action: String) = apply { params["ea"] = action }
        fun setLabel(label: String) = apply { params["el"] = label }
        fun build(): Map<String, String> = params.toMap()
    }
}
