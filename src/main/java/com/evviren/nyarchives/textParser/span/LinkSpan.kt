/*
 * On tap, rewrites the destination into an app-scheme URI or a web URI and starts a VIEW intent
 * for it. The checks run in order and the first match wins; an empty destination, or one matching
 * no branch, opens nothing.
 */
package com.evviren.nyarchives.textParser.span

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat.startActivity
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class LinkSpan(val destination: String) : ClickableSpan(), AnkoLogger {
    override fun onClick(widget: View) {

        info("LinkSpan: $destination")
        Log.d("!@#", "Link: $destination")

        val launch = Intent(Intent.ACTION_VIEW)

        if(destination.isEmpty()) {
            // data is empty, can't do anything useful here?
        } else if(destination.contains("/news")) {
            val uri = Uri.parse(destination.removePrefix("/#"))
            var data = destination.replace("/#/", "nyarchives://")
            if(destination.contains("/article")) {
                val articleId = uri.getQueryParameter("id")
                // The page is the last path segment, without the query.
                data = "nyarchives://news/article/${uri.lastPathSegment}/$articleId"
            }

            launch.data = Uri.parse(data)
            startActivity(widget.context, launch, null)
        } else if(destination.contains("/#//")) {
            var data = destination.replace("/#//", "nyarchives://")
            launch.data = Uri.parse(data)
            startActivity(widget.context, launch, null)
        } else if(destination.contains("/#/")) {
            // open specific scheme
            var data = destination.replace("/#/", "nyarchives://")
            launch.data = Uri.parse(data)
            startActivity(widget.context, launch, null)
        } else if (destination.contains("http")) {
            // open web page
            var data = if(destination.contains("http://")) destination.replace("http://", "nyarchives://web/") else destination.replace("https://", "nyarchives://web/")
            launch.data = Uri.parse(data)
            startActivity(widget.context, launch, null)
        }

    }
}
