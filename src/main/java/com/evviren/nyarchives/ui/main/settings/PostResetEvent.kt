/*
 * Function object that posts a new MainActivity.ResetEvent to the default EventBus and ignores its
 * Unit argument.
 */
package com.evviren.nyarchives.ui.main.settings

import com.evviren.nyarchives.ui.main.MainActivity

import org.greenrobot.eventbus.EventBus

internal object PostResetEvent : (Unit) ->  Unit {
    override fun invoke(p1: Unit) {
        EventBus.getDefault().post(MainActivity.ResetEvent())
    }
}
