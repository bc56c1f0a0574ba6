/*
 * Turns each incoming push that carries a link into a notification that opens that link in the
 * app. onMessageReceived drops pushes without the link key, makes sure the notification channel
 * exists, builds a view intent for the link limited to this app's package, and posts the
 * notification under an id taken from the link's hash.
 */
package com.evviren.nyarchives.notifications.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evviren.nyarchives.R
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the app's pushes. A push that carries a link under URL_TO_OPEN is shown as a
 * notification; opening it opens the link in the app, where DeeplinkingManager takes it.
 */
class FirebaseService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // A push without the link key shows nothing, whatever else its data holds.
        val link = message.data[DeeplinkingManager.DEEPLINK_URL_TO_OPEN] ?: return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 on. Creating a channel with an id that already exists
        // makes no second channel, so this can run on every push.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel("pushes", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // setPackage limits the intent to this app's activities, so the link cannot open in
        // another app.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(packageName)
        val notification = NotificationCompat.Builder(this, "pushes")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message.data["alert"])
            .setContentIntent(PendingIntent.getActivity(this, link.hashCode(), open, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        // The link's hash is both the request code and the notification id. A later push with the
        // same link therefore replaces the earlier notification instead of adding a second one.
        manager.notify(link.hashCode(), notification)
    }
}
