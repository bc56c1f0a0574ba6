/*
 * Stand-in for Urban Airship's actions (com.urbanairship, which no registry here serves): the
 * members that CustomDeeplinkAction uses. The deep-link action opens its link in the app, as
 * Airship's does on the application that it took off with (here the running one), and hands the
 * link back as its result.
 */
package com.urbanairship.actions

import android.app.ActivityThread
import android.content.Intent
import android.net.Uri
import android.os.Bundle

abstract class Action {
    companion object {
        const val SITUATION_PUSH_RECEIVED = 1
        const val SITUATION_PUSH_OPENED = 2
    }

    open fun shouldRunOnMainThread(): Boolean = false

    open fun acceptsArguments(arguments: ActionArguments): Boolean = true

    abstract fun perform(arguments: ActionArguments): ActionResult
}

class ActionArguments(val situation: Int, val value: String?, val metadata: Bundle = Bundle())

class ActionResult(val value: Any?)

open class DeepLinkAction : Action() {
    override fun shouldRunOnMainThread(): Boolean = true

    override fun acceptsArguments(arguments: ActionArguments): Boolean =
        arguments.situation != SITUATION_PUSH_RECEIVED && !arguments.value.isNullOrEmpty()

    override fun perform(arguments: ActionArguments): ActionResult {
        val context = ActivityThread.currentApplication()
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arguments.value))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setPackage(context.packageName))
        return ActionResult(arguments.value)
    }
}
