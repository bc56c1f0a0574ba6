/*
 * Stores the mobile and live bitrate choices as integers in a private SharedPreferences file,
 * converting through BitrateMode on every read and write. Callers can register listeners for
 * changes.
 */
package com.evviren.nyarchives.playback

import android.content.Context
import android.content.SharedPreferences

class MusicPlayerPreferences(context: Context) {
    companion object {
        const val MobileBitrateKey = "mobileBitrate"
        const val LiveBitrateKey = "liveBitrate"
    }
    
    /**
     * The application context is used so this object does not hold on to the caller's context.
     * Mode 0 is MODE_PRIVATE.
     */
    private val sharedPreferences: SharedPreferences = context.applicationContext.getSharedPreferences("MusicPlayerPreferences", 0)

    var mobileBitrate : BitrateMode
        get() {
            // An absent key yields CD; a stored integer that matches no mode makes from() throw.
            return BitrateMode.from(sharedPreferences.getInt(MobileBitrateKey, BitrateMode.CD.bitrate))
        }
        set(value) {
            // apply() updates the in-memory value at once and writes to disk asynchronously.
            sharedPreferences.edit().putInt(MobileBitrateKey, value.bitrate).apply()
        }

    var liveBitrate : BitrateMode
        get() {
            return BitrateMode.from(sharedPreferences.getInt(LiveBitrateKey, BitrateMode.CD.bitrate))
        }
        set(value) {
            sharedPreferences.edit().putInt(LiveBitrateKey, value.bitrate).apply()
        }

    fun reset() {
        // Goes through the setters, so each key gets its own edit and apply.
        mobileBitrate = BitrateMode.CD
        liveBitrate = BitrateMode.CD
    }

    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
