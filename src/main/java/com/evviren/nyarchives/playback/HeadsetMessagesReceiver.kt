/*
 * Listens for headset plug broadcasts and pauses the weakly held player on unplug. On replug it
 * resumes only if the player was playing when unplugged. register builds the receiver, registers
 * it and sets registered. unregister undoes that and does nothing once the flag is false.
 */
package com.evviren.nyarchives.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.lang.ref.WeakReference
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.warn

/*
 * Pauses playback when the headphones are removed and resumes it
 * when they are plugged back in.
 */
class HeadsetMessagesReceiver(val player: WeakReference<MusicPlayer>, var registered: Boolean = false) : BroadcastReceiver(), AnkoLogger {
  /**
   * Shared between unplug and plug events and cleared only after a resume, so one unplug yields at
   * most one resume.
   */
  private var needsResume: Boolean

  init {
    needsResume = false
  }

  private enum class State {
    Inserted,
    Removed
  }

  val TAG = "[" + this::class.simpleName + "]"

  override fun onReceive(context: Context, intent: Intent) {
    info("$TAG onReceive: ${intent.action}")
    val player = this.player.get()

    // The sticky state delivered at registration is no plug or unplug, so it changes nothing.
    if (intent.action.equals("android.intent.action.HEADSET_PLUG", ignoreCase = true) && player != null && !isInitialStickyBroadcast){
      // A missing playback state falls back to Ready. That turns an unplug into a no-op and blocks
      // any resume.
      val playerState = this.player.get()?.playbackState?.playerState ?: PlayerState.Ready
      val state = calculateState(intent)

      when (state){
        State.Inserted -> {
          if (playerState == PlayerState.Paused && needsResume){
            player.resume()
            needsResume = false
          }
        }
        State.Removed -> {
          if (playerState != PlayerState.Ready) {
            // Read before pause() so it reflects whether music was playing at the moment of the
            // unplug.
            needsResume = player.isPlaying
            player.pause()
          }
        }
      }
    }
  }

  fun unregister(context: Context) {
    if (registered){
      try {
        // Cleared before the call, so if unregistering fails the flag is still false and the
        // failure is only logged.
        registered = false
        context.unregisterReceiver(this)
        info("$TAG Unregistered broadcast receiver")
      }
      catch (e: Exception){
        warn("$TAG Broadcast receiver already unregistered: (${e.message})")
      }
    }
  }

  private fun calculateState(intent: Intent): State =
    if (intent.getIntExtra("state", 0) == 1){
      State.Inserted
    } else {
      State.Removed
    }

  companion object {
    fun register(context: Context, player: MusicPlayer) : HeadsetMessagesReceiver {
      // Only a weak reference is kept, so this receiver does not hold the player alive.
      val receiver = HeadsetMessagesReceiver(WeakReference(player))
      val intentFilter = IntentFilter()

      intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
      context.registerReceiver(receiver, intentFilter)
      receiver.registered = true

      return receiver
    }
  }
}
