/*
 * Tracks one pending deep link and publishes its progress as LiveData. An activity first calls
 * checkIfShouldDealWithADeeplink, which takes the URI out of its intent, stores it as
 * currentDeeplinkType and sets RECEIVED. checkIfShouldHandleAnyPendingDeeplink then either parks
 * it in STAND_BY while no user is logged in, or launches navigation. For most link types it then
 * clears the link again through DONE back to EMPTY.
 */
package com.evviren.nyarchives.navigation.deeplinks

import android.app.Activity
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.evviren.nyarchives.loginManager.LoginManager
import com.evviren.nyarchives.navigation.NavigationAction
import com.evviren.nyarchives.navigation.NavigationLauncher
import com.evviren.nyarchives.ui.main.MainActivity
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class DeeplinkingManager: KoinComponent, AnkoLogger {
    private val TAG = "[" + this::class.simpleName + "]"
    /**
     * Holds null rather than EMPTY until the first updateCurrentStatus call.
     */
    private var currentDeeplinkStatus: MutableLiveData<CurrentDeeplinkStatus>
    private var userAuthManager: LoginManager = get()
    var currentDeeplinkType: DeeplinkType? = null

    enum class CurrentDeeplinkStatus {
        EMPTY, RECEIVED, STAND_BY, PROCESSING, DONE
    }

    companion object {
        val DEEPLINK_URL_TO_OPEN = "URL_TO_OPEN"
    }

    init {
        currentDeeplinkStatus = MutableLiveData<CurrentDeeplinkStatus>()
    }

    fun checkIfShouldDoRefresh() {
        if (!userAuthManager.service.isLoggedIn()) {
            EventBus.getDefault().post(MainActivity.ResetEvent())
        }
    }

    fun markCurrentDeeplinkStatusAsFinished() {
        // A never-set (null) status also takes this branch, so observers see DONE then EMPTY; when
        // already EMPTY only the stored link is dropped and nothing is emitted.
        if (currentDeeplinkStatus.value != CurrentDeeplinkStatus.EMPTY) {
            updateCurrentStatus(CurrentDeeplinkStatus.DONE)
            currentDeeplinkType = null
            updateCurrentStatus(CurrentDeeplinkStatus.EMPTY)
        } else {
            currentDeeplinkType = null
        }
    }

    fun checkIfShouldDealWithADeeplink(activityRef: WeakReference<Activity?>): Boolean {
        val uri = obtainURIFromIntent(activityRef)
        // A new DeeplinkType is stored even when no URI was found, so the result hinges on uri
        // being non-null; the activity must still be alive or the !! throws.
        currentDeeplinkType = DeeplinkType(uri, activityRef.get()!!.applicationContext)
        updateCurrentStatus(CurrentDeeplinkStatus.RECEIVED)
        return currentDeeplinkType != null && currentDeeplinkType!!.uri != null
    }

    // Reads the intent's data and clears it from the intent
    private fun obtainURIFromIntent(activityRef: WeakReference<Activity?>): Uri? {
        val activity = activityRef.get()!!
        val intent = activity.intent
        val action = intent.action
        val uri = intent.data
        // Clearing the data makes a second call on the same intent return null, so each link is
        // taken only once.
        intent.data = null
        return if (uri != null && uri.toString().isNotEmpty()) {
            Log.d(TAG, "Dealing with: $action - $uri")
            uri
        } else {
            null
        }
    }

    fun checkIfShouldHandleAnyPendingDeeplink(activityRef: WeakReference<Activity?>) {
        if (!userAuthManager.service.isLoggedIn()) {
            // The stored link is kept and only the status changes, so a call after login can still
            // launch it.
            updateCurrentStatus(CurrentDeeplinkStatus.STAND_BY)
        } else {
            Log.d(TAG, "currentDeeplinkType: ${currentDeeplinkType?.navigationAction?.navigationType}")
            if (shouldHandleAPendingDeeplink()) {
                updateCurrentStatus(CurrentDeeplinkStatus.PROCESSING)
                NavigationLauncher(currentDeeplinkType!!.navigationAction).executeNavigation(activityRef)
                // Contrarian article and song links stay stored with status PROCESSING until
                // something later calls markCurrentDeeplinkStatusAsFinished.
                if (!(currentDeeplinkType?.navigationAction?.isContrarianArticle()!! || currentDeeplinkType?.navigationAction?.isSong()!!)){
                    markCurrentDeeplinkStatusAsFinished()
                }
            }
        }
    }

    private fun shouldHandleAPendingDeeplink(): Boolean {
        // UNKNOWN navigation types are never launched and remain stored.
        if (currentDeeplinkType != null && currentDeeplinkType!!.navigationAction.navigationType != NavigationAction.NavigationType.UNKNOWN) {
            return true
        }
        return false
    }
    
    fun shouldHandleAContrarianArticleDeeplink(): Boolean {
        val contentId: String? = currentDeeplinkType?.navigationAction?.contentId
            if (currentDeeplinkType != null && currentDeeplinkType!!.navigationAction.isContrarianArticle() && !contentId.isNullOrEmpty()) {
            return true
        }
        return false
    }

    

    fun updateCurrentStatus(status: CurrentDeeplinkStatus) {
        // Both branches assign directly, which LiveData permits only on the main thread.
        if (status== CurrentDeeplinkStatus.STAND_BY && currentDeeplinkStatus.value==CurrentDeeplinkStatus.RECEIVED){
            currentDeeplinkStatus.value=status
        }else {
            currentDeeplinkStatus.setValue(status)
        }
        info {
            TAG + " status updated to -> " + status.name }
    }

    fun currentStatus(): CurrentDeeplinkStatus? {
        return currentDeeplinkStatus.value
    }

    fun observerToCurrentStatus(lifecycleOwner: LifecycleOwner, observer: Observer<CurrentDeeplinkStatus>) {
        // LiveData delivers updates only while the owner is at least started and removes the
        // observer when it is destroyed.
        currentDeeplinkStatus.observe(lifecycleOwner, observer)
    }
}
