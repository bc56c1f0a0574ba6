/*
 * Runs a chained refresh: it copies the bundled SQLite database if needed, refreshes the login
 * token, stores the home screen's left-side icons, saves subscriptions, loads user info, then
 * syncs content from the stored sync token and deletes items that vanished. The steps are chained
 * with Kovenant bind, so each step starts only after the one before it resolves, and any rejection
 * skips straight to the failure handler. A working flag keeps runs from overlapping. continueOn
 * broadcasts RefreshCompletedAction and arms a ten-minute timer that calls refresh again. Failures
 * are sorted by type into a logout-and-login retry, a quiet continue, or an error dialog on a
 * weakly held MainActivity.
 */
package com.evviren.nyarchives.refreshManager

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonException
import com.beust.klaxon.Parser
import com.evviren.nyarchives.R
import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.contentful.Contentful
import com.evviren.nyarchives.contentful.InvalidResponseException
import com.evviren.nyarchives.contentful.StatusCode
import com.evviren.nyarchives.contentful.UserNotValidException
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.LastUpdate
import com.evviren.nyarchives.data.frontPage.LeftSideIcon
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.data.helpers.extractId
import com.evviren.nyarchives.data.long_
import com.evviren.nyarchives.database.DBCopier
import com.evviren.nyarchives.database.DBCopyError
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.loginManager.ExpiredTokenException
import com.evviren.nyarchives.loginManager.LoginManager
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.ui.main.MainActivity
import com.evviren.nyarchives.utils.NoConnectionError
import com.squareup.okhttp.Callback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException
import java.lang.ref.WeakReference
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.runOnUiThread
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Each instance owns one refresh pipeline. The context is used for copying the database, sending
 * local broadcasts and running code on the UI thread.
 */
class RefreshManager(private val context: Context) :  KoinComponent {
    private val TAG = "[RefreshManager]"
    private val loginManager: LoginManager = get()
    private var handler: Handler? = null
    /**
     * Set at the start of refresh and cleared on success and in the always block. While it is
     * true, timer, retry or dialog calls to refresh are dropped.
     */
    private var working: Boolean = false
    /**
     * Held weakly so the manager does not keep the activity alive. showError does nothing when
     * this is unset or has been collected.
     */
    var mainActivity: WeakReference<MainActivity>? = null
    internal val database: NYDatabase = get()
    private val contentful = Contentful()

    //handler
    private fun startHandler() {
        // Handler() binds to the calling thread's looper, which is why continueOn posts this to
        // the UI thread. 10 * 60 * 1000 = 600000 ms, or ten minutes. A timer armed earlier in the
        // same run is dropped, so one stays armed.
        cancelHandler()
        handler = Handler().apply {
            postDelayed(object : Runnable {
                override fun run() {
                    this@RefreshManager.refresh()
                }
            }, 10 * 60 * 1000L)
        }
    }

    private fun cancelHandler() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    fun refresh() {
        Log.d(TAG, "refresh() called")

        if (working) return
        // Drops a pending timer so it cannot fire while this run is working.
        cancelHandler()
        working = true

        // A DBCopyError from this first step is routed to the error dialog in failUi.
        DBCopier.copyIfNeeded(context, "NyArchives.sqlite", 62).bind {
            loginManager.refreshToken()
        }.bind {
            refreshHomeItems()
        }.bind {
            // Called once the home icons are stored, so listeners get the broadcast before
            // subscriptions and sync finish. The always block broadcasts and rearms the timer
            // again.
            continueOn()
            // The subscriptions are written, reread into the shared Subscription, and their token
            // is given to the player. The chain continues with this same promise.
            contentful.getSubScriptions(context).success {
                it.write()
                // The app-wide Subscription reads what was just stored.
                get<Subscription>().read()
                get<MusicPlayer>().jwtToken = it.pritatecJWT
            }
        }.bind {
            loginManager.retrieveUserInfo(context)
        }.bind {
            // Stays null when no LastUpdate row exists, and sync is then called without a token.
            var syncToken: String? = null
            database.use {
                val lastUpdate = LastUpdate.read(this)
                syncToken = lastUpdate?.syncToken
            }
            Log.d("NYA_", "SYNC TOKEN: $syncToken")
            contentful.sync(syncToken)
        }.bind {
            contentful.deleteItemsThatDisappeared(database)
        }.success {
            working = false
        } failUi {
            Log.d("[Login Error]", it.message ?: it.toString())
            Analytics.reportError("refresh manager", it.message ?: it.toString())

            // Only the UserNotValid code leads to a logout retry. Any other status code just falls
            // through to the always block.
            if (it is StatusCode) {
                if (it.value == StatusCode.UserNotValid.value) retry(true)
            } else if (it is InvalidResponseException) {
                continueOn()
            } else if (it is CredentialsManagerException) {
                retry(true)
            }else if (it is UserNotValidException) {
                retry(true)
            } else if (it is ExpiredTokenException) {
                retry(true)
            } else if (it is DBCopyError) {
                showError(it)
            } else if (it is NoConnectionError) {
                continueOn()
            } else {
                // With false, retry only logs. The next attempt therefore comes from the timer
                // that the always block arms.
                context.runOnUiThread {
                  retry(false)
                }
            }
        } always {
            // Runs after both success and failure, so even a failed run broadcasts and schedules
            // another refresh in ten minutes.
            continueOn()
            working = false
        }
    }


    /**
     * Fetches the home endpoint on OkHttp's own thread and bridges the callback to a promise. The
     * promise rejects on a network failure, a non-success status, or any exception thrown while
     * parsing or inserting.
     */
    private fun refreshHomeItems(): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(Servers.address("https://management.vault-app.example/api/v2/home"))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(request: Request?, e: IOException?) {
                println(
                    "[HomeEndpoint] FAILURE => => "
                            + e?.localizedMessage
                )
                deferred.reject(e!!)
            }

            override fun onResponse(response: Response?) {
                println("[HomeEndpoint] SUCCESS")
                val responseBody = response?.body()
                if (response?.isSuccessful!!) {
                    println("[HomeEndpoint] Success")
                    try {
                        database.use {
                            transaction {
                                // Old icons are cleared first so that icons removed remotely
                                // disappear. Inside the anko transaction, an exception rolls this
                                // delete back along with the inserts.
                                delete("LeftSideIcon")
                                val result = Parser().parse(responseBody?.charStream()!!) as? JsonObject
                                    ?: throw KlaxonException("Unable to parse Style")
                                // Reads one fixed entry under data.leftSideIcons. If any level is
                                // missing, the value is null and no rows are inserted, though the
                                // delete above still applies.
                                val leftSideIcons = result.obj("data")?.obj("leftSideIcons")?.obj("2ASLV5o1GQEWiiKck0g60G")

                                // Checks slots 1 through 6. A row is inserted only when the slot's
                                // link string exists, and the slot number becomes its position.
                                // For example, link3 with no icon3 gives LeftSideIcon(link, 3, "",
                                // "default").
                                for(index in 1..6) {
                                    if (leftSideIcons?.string("link" + index) != null) {
                                       LeftSideIcon(
                                            leftSideIcons.string("link" + index) ?: "",
                                            index.toLong(),
                                            leftSideIcons.obj("icon" + index)?.let { icon -> icon.extractId()!! } ?: "",
                                            leftSideIcons.string("iconSize" + index) ?: "default"
                                       ).insert(this@transaction)
                                    }

                                    // An Asset is written for every icon that has fields, whether
                                    // or not the slot has a link. A missing url, details,
                                    // contentType, size, width or height throws, which rejects the
                                    // whole refresh.
                                    leftSideIcons?.obj("icon" + index)?.let { icon ->
                                        icon.obj("fields")?.let { fields ->
                                            val url = fields.obj("file")?.string("url")!!
                                            val details = fields.obj("file")?.obj("details")!!
                                            val type = fields.obj("file")?.string("contentType")!!
                                            val size = details.long_("size")!!
                                            val width = details.obj("image")?.long_("width")!!
                                            val height = details.obj("image")?.long_("height")!!

                                            val id = icon.extractId()!!

                                            // asset urls may come without a scheme
                                            val assetUrl = Servers.address(if (!url.startsWith("https:", true)) "https:$url" else url)

                                            Asset(id, assetUrl, type, size, width, height).insert(this@transaction)
                                        }
                                    }
                                }
                                // Resolves from inside the transaction block, before anko commits
                                // it.
                                deferred.resolve()
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("[HomeEndpoint]", e.toString(), e)
                        deferred.reject(e)
                    }
                } else {
                    deferred.reject(IOException("Error on Response + $response"))
                }
            }
        })
        return deferred.promise
    }


    internal fun continueOn() {
        Log.d(TAG, "continueOn() called")

        // The intent is sent through LocalBroadcastManager, so only receivers registered in this
        // process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(RefreshCompletedAction))

        context.runOnUiThread {
            startHandler()
        }
    }

    internal fun showError(exception: Exception) {
        // An exception with no message shows nothing.
        val message = exception.message ?: return
        val mainActivity = mainActivity?.get() ?: return

        val builder = AlertDialog.Builder(mainActivity)
        builder.setTitle(R.string.error)
        builder.setMessage(message)
        // The button restarts the whole pipeline. If a run is still working, the call returns at
        // once.
        builder.setPositiveButton("retry"){ di, i ->
            refresh()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Only logOut = true acts: it logs out, logs in with the context, then runs refresh. Failures
     * here are logged and reported without any further retry.
     */
    internal fun retry(logOut: Boolean) {
        Log.d(TAG, "retry() called")
        if (logOut) {
            loginManager.logout().bind {
                loginManager.login(context)
            } then {
                refresh()
            } failUi {
                Log.d("[Login Error]", it.message ?: it.toString())
                Analytics.reportError("refresh manager", it.message ?: it.toString())
            }
        }
    }

    companion object {
        /**
         * Receivers must register for this exact string. Because the property is mutable, changing
         * it after they register means they no longer match.
         */
        var RefreshCompletedAction = "RefreshCompleted"
    }

}
