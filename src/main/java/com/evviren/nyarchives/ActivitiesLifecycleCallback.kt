/*
 * Logs activity lifecycle changes for the whole application through Anko's info logger. Nothing is
 * logged until registerToActivityCallbacks hands this object to the Application, after which the
 * platform reports each activity's pause, resume, start, stop, destroy and state save here.
 * Activity creation is received but not logged.
 */
package com.evviren.nyarchives

import android.app.Activity
import android.app.Application
import android.os.Bundle

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.koin.standalone.KoinComponent

class ActivitiesLifecycleCallback(val application: Application) : Application.ActivityLifecycleCallbacks, KoinComponent, AnkoLogger {
    /**
     * Built from the runtime class name, so the prefix reads "[ActivitiesLifecycleCallback]"
     * unless a subclass is used.
     */
    val TAG = "[${this::class.simpleName}]"

    /**
     * Must be called once at startup; until then the callbacks below never fire.
     */
    fun registerToActivityCallbacks() {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {
        info { "$TAG onActivityPaused: ${activity::class.simpleName}"}
    }

    override fun onActivityResumed(activity: Activity) {
        info { "$TAG onActivityResumed: ${activity::class.simpleName}"}
    }

    override fun onActivityStarted(activity: Activity) {
        info { "$TAG onActivityStarted: ${activity::class.simpleName}"}
    }

    override fun onActivityDestroyed(activity: Activity) {
        info { "$TAG onActivityDestroyed: ${activity::class.simpleName}"}
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        info { "$TAG onActivitySaveInstanceState: ${activity::class.simpleName}"}
    }

    override fun onActivityStopped(activity: Activity) {
        info { "$TAG onActivityStopped: ${activity::class.simpleName}"}
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }
}
