package com.evviren.nyarchives.playback

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.pritatec.player.PritaTecService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What Android does for the player and Robolectric does not: runs its two services in-process,
 * hands their binders to bindService, and keeps the connectivity broadcast sticky.
 */
object PlayerHost {
    fun start(app: Application): NYMediaSession {
        val player = Robolectric.setupService(PritaTecService::class.java)
        val session = Robolectric.setupService(NYMediaSession::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setClassName(app.packageName, PritaTecService::class.java.name),
            ComponentName(app, PritaTecService::class.java), player.onBind(null))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, NYMediaSession::class.java),
            ComponentName(app, NYMediaSession::class.java), session.onBind(null))
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        return session
    }

    /** Lets the player's own threads run for a while, with what they post to the main thread. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
