/*
 * Wraps the context's default SharedPreferences as three typed properties. Reads fall back to
 * defaults (newsletter shown, version 0, no forced refresh), and writes are saved in the
 * background with apply().
 */
package com.evviren.nyarchives

import android.content.Context
import android.preference.PreferenceManager

class AppPreferences(context: Context) {
    private val prefrences = PreferenceManager.getDefaultSharedPreferences(context)

    var needsToShowNewsletter: Boolean
        get() = prefrences.getBoolean("needsToShowNewsletter", true)
        set(value) { prefrences.edit().putBoolean("needsToShowNewsletter", value).apply() }
    var databaseVersion: Int
        get() = prefrences.getInt("databaseVersion", 0)
        set(value) = prefrences.edit().putInt("databaseVersion", value).apply()
    var needToForceRefresh: Boolean
        get() = prefrences.getBoolean("needToForceRefresh", false)
        set(value) = prefrences.edit().putBoolean("needToForceRefresh", value).apply()

    /**
     * Only the forced-refresh flag is cleared; the newsletter flag and database version keep their
     * stored values.
     */
    fun reset() {
        needToForceRefresh = false
    }

}
