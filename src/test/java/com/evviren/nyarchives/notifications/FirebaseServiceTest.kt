package com.evviren.nyarchives.notifications

import android.app.NotificationManager
import android.content.Intent
import com.evviren.nyarchives.navigation.NavigationAction
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkingManager
import com.evviren.nyarchives.notifications.services.FirebaseService
import com.evviren.nyarchives.notifications.services.airship.CustomDeeplinkAction
import com.evviren.nyarchives.ui.main.MainActivity
import com.urbanairship.actions.Action
import com.urbanairship.actions.ActionArguments
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseServiceTest {
    @Test
    fun openingAPushWithALinkHandsTheLinkToTheDeepLinks() {
        val context = RuntimeEnvironment.getApplication()
        // The link travels as an extra under the deep-link manager's own key, and the test expects
        // it to survive into the notification's intent.
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra(DeeplinkingManager.DEEPLINK_URL_TO_OPEN, "nyarchives://album/A_001")
        // startCommand delivers the intent as if the message had arrived; single() below requires
        // exactly one notification.
        Robolectric.buildService(FirebaseService::class.java, push).create().startCommand(0, 1)

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the intent the PendingIntent would send when the notification is tapped.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
        val deeplinks = DeeplinkingManager()
        // The activity is only built from the opened intent, not created, and is handed over
        // through a WeakReference.
        assertTrue(deeplinks.checkIfShouldDealWithADeeplink(WeakReference(Robolectric.buildActivity(MainActivity::class.java, opened).get())))
        assertEquals(NavigationAction.NavigationType.ALBUM, deeplinks.currentDeeplinkType!!.navigationAction.navigationType)
    }

    @Test
    fun theAirshipDeepLinkOfAnOpenedPushOpensTheLinkInTheApp() {
        val context = RuntimeEnvironment.getApplication()
        // SITUATION_PUSH_OPENED is the situation in which Airship runs an action after the user
        // opens the push.
        CustomDeeplinkAction().perform(ActionArguments(Action.SITUATION_PUSH_OPENED, "nyarchives://album/A_001"))
        val opened = shadowOf(context).nextStartedActivity
        // The started intent must be limited to the app's package, carry the link as its data and
        // resolve to MainActivity.
        assertEquals(listOf(context.packageName, "nyarchives://album/A_001", MainActivity::class.java.name),
            listOf(opened.`package`, opened.dataString, context.packageManager.resolveActivity(opened, 0)!!.activityInfo.name))
    }
}
