/*
 * Stand-in for Firebase Cloud Messaging's service base (com.google.firebase:firebase-messaging,
 * which does not resolve here): a message arrives as the extras of the intent that starts the
 * service, and is handed to onMessageReceived.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let { onMessageReceived(RemoteMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(extras: Bundle) {
    val data: Map<String, String> = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
}
