package com.evviren.nyarchives

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.evviren.nyarchives.playback.PlayerHost
import com.evviren.nyarchives.ui.main.moviePlayer.VideoHost
import com.google.android.material.navigation.NavigationView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import standin.SignInBrowser
import standin.StandInServer

/**
 * The host's part of the start command (README): the app from its manifest in Robolectric, with
 * the servers' stand-in, signed in on its sign-in page as a browser would. Properties:
 * nyarchives.link (a nyarchives:// link to open), nyarchives.menu (a drawer item to tap, by id
 * name or title), nyarchives.email (who signs in), nyarchives.settle (seconds to let work run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRun {

    @Test
    fun run() {
        StandInServer.start()
        SignInBrowser.install()
        val context = RuntimeEnvironment.getApplication()
        PlayerHost.start(context)
        AppHost.startProviders(context)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("nyarchives.link")?.takeIf { it.isNotEmpty() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        val activityClass = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        settle()
        if (SignInBrowser.signIn(System.getProperty("nyarchives.email") ?: "listener@example.org")) settle()
        System.getProperty("nyarchives.menu")?.takeIf { it.isNotEmpty() }?.let { item ->
            val menu = activity.findViewById<NavigationView>(context.resources.getIdentifier("nav_view", "id", context.packageName)).menu
            val id = (0 until menu.size()).map { menu.getItem(it) }
                .firstOrNull { it.title.toString().equals(item, true) || context.resources.getResourceEntryName(it.itemId) == item }
                ?.itemId ?: error("no drawer item $item")
            menu.performIdentifierAction(id, 0)
            settle()
        }
        val root = activity.window.decorView
        println("== screen")
        printTexts(root)
        save(root, "app-run.png")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            println("== dialog")
            printTexts(it)
            save(it, "app-run-dialog.png")
        }
        // A video that the app started plays on the host's media player, as on a device.
        VideoHost.play(context)?.let { println("== video ${shadowOf(it.videoView).videoURIString}"); save(it.window.decorView, "app-run-video.png") }
        generateSequence { shadowOf(context).nextStartedActivity }.forEach { println("== started ${it.component?.className ?: it.data}") }
        StandInServer.stop()
    }

    /** Lets the main looper and the background work run until the time is up. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("nyarchives.settle") ?: "8").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        when (view) {
            is Toolbar -> view.title?.takeIf { it.isNotEmpty() }?.let { println(it) }
            is TextView -> view.text?.takeIf { it.isNotBlank() }?.let { println(it) }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$name")
    }
}
