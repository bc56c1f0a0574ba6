/*
 * Wraps the Airship library's deep-link action so each of its callbacks writes a log line through
 * AnkoLogger and then hands off to the parent, leaving the action's behavior unchanged.
 */
package com.evviren.nyarchives.notifications.services.airship

import com.urbanairship.actions.Action
import com.urbanairship.actions.ActionArguments
import com.urbanairship.actions.ActionResult
import com.urbanairship.actions.DeepLinkAction

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class CustomDeeplinkAction : DeepLinkAction(), AnkoLogger {
    /**
     * Prefix for every log line, built from the runtime class name, so a subclass would log under
     * its own name.
     */
    val TAG = "[Airship] ${this::class.simpleName}"

    override fun shouldRunOnMainThread(): Boolean {
        info("$TAG shouldRunOnMainThread()")
        return super.shouldRunOnMainThread()
    }

    override fun acceptsArguments(arguments: ActionArguments): Boolean {
        info("$TAG acceptsArguments() $arguments")
        return super.acceptsArguments(arguments)
    }

    override fun perform(arguments: ActionArguments): ActionResult {
        // Log the push payload only when this runs as the "^d" registry action from an opened push
        if (arguments.situation == Action.SITUATION_PUSH_OPENED) {
            if (arguments.metadata.get("com.urbanairship.REGISTRY_ACTION_NAME") == "^d") {
                info("$TAG perform() ${arguments.metadata["com.urbanairship.PUSH_MESSAGE"]}")
            }
        }
        // Logging never changes the outcome: the parent's result is returned whether or not the
        // metadata matched.
        return super.perform(arguments)
    }
}
