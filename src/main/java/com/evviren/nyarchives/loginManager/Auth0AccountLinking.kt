/*
 * Runs an account-linking flow against a management HTTP service and Auth0 sign-up, and reports
 * each step to the UI as a LinkingProcessResult through LiveData. executeAccountLinkingProcess
 * posts an email search, scans the matches for a social identity, and turns the returned modal
 * type into a popup event. After the UI collects a password, createNormalAccountWithEmail signs up
 * an email account and then calls doAccountLinking, which on success fires sendEmailConfirmation.
 * These calls share instance state (auth0, primaryIdToken, primaryAccount), so
 * executeAccountLinkingProcess must run first and be given a token at least once. Companion
 * functions post orientation-change events on the default EventBus.
 */
package com.evviren.nyarchives.loginManager

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.google.gson.Gson
import com.evviren.nyarchives.R
import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.loginManager.models.Auth0ManagementSearchResult
import com.evviren.nyarchives.loginManager.models.Auth0User
import com.evviren.nyarchives.ui.main.MainActivity
import com.squareup.okhttp.Callback
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import org.koin.standalone.KoinComponent
import java.io.IOException

/**
 * Holds the state of one linking flow across calls. Fields other than primaryAccount are not
 * cleared between runs, so a later run starts from whatever the previous one left.
 */
class Auth0AccountLinking(private val context: Context) : KoinComponent {

    /**
     * Set by executeAccountLinkingProcess. createNormalAccountWithEmail dereferences it with !!,
     * so calling sign-up before a linking run throws a NullPointerException.
     */
    var auth0: Auth0? = null
    /**
     * The getter never reads the backing field, so reads always come from primaryAccount. This
     * is null until checkAccountsIdentities has found a social identity in the current run.
     */
    var currentEmail: String? = ""
        get() {
            return primaryAccount?.email
        }
    /**
     * Like currentEmail, the getter reads only primaryAccount, here its nickname. The ""
     * initializer is never returned.
     */
    var currentName: String? = ""
        get() {
            return primaryAccount?.nickname
        }
    /**
     * Written from the OkHttp callback thread each time a search succeeds, and kept until the next
     * search overwrites it.
     */
    var searchEmailResult: Auth0ManagementSearchResult? = null
    var linkingResult: Auth0ManagementSearchResult? = null
    /**
     * Replaced only when executeAccountLinkingProcess gets a non-null token, so a token from an
     * earlier run is reused. The search requires it, and link and confirmation requests send it as
     * a Bearer header only when it is set.
     */
    var primaryIdToken: String? = null
    /**
     * Cleared at the start of every checkAccountsIdentities call. currentEmail and currentName
     * both read from it.
     */
    private var primaryAccount: Auth0User? = null
    /**
     * Set true by the create-email, duplicate-account and duplicate-subscription branches. Nothing
     * in this class sets it back to false.
     */
    var processInProgress = false
    /**
     * Set true only when the search asks for an email account to be created. It marks that a
     * sign-up step is expected next.
     */
    var emailAccountCreated = false
    var comesFromSocialLogin = false

    /**
     * Compared with linkModalType.modalType from the server response, so these must match the
     * server's strings exactly.
     */
    internal val LINK_CREATE_EMAIL_ACTION = "email-account"
    internal val LINK_DUPLICATE_ACCOUNT_ACTION = "duplicate-account"
    internal val LINK_DUPLICATE_SUBSCRIPTION_ACTION = "duplicate-subscription"
    internal val LINK_SUCCESS_ACTION = "linking-success"
    internal val LINK_LOGIN_MESSAGE = "login-message"

    /**
     * Every write uses .value, which LiveData allows only on the main thread. That is why the
     * OkHttp and Auth0 callbacks wrap their writes in runOnUiThread.
     */
    private val linkingProcessResultLiveData = MutableLiveData<LinkingProcessResult>()

    enum class LinkingProcessEvent {
        NONE,
        SHOW_CREATE_PASSWORD_POPUP,
        SHOW_DUPLICATE_ACCOUNT_POPUP,
        SHOW_DUPLICATE_SUBSCRIPTION_POPUP,
        SHOW_PLEASE_LOGIN_WITH_EMAIL_POPUP,
        SHOW_CREATION_SUCCESS_MESSAGE,
        SHOW_LINKING_SUCCESS_MESSAGE,
        SHOW_LINKING_ERROR_MESSAGE,
        SHOW_LOGOUT_MESSAGE_AFTER_SUCCESS,
        SHOW_CONTACT_FORM
    }

    /**
     * Carries one popup or message event. anyMessage is null, empty or a display string, depending
     * on the event.
     */
    data class LinkingProcessResult(
        var linkingProcessEvent: LinkingProcessEvent,
        var anyMessage: String?
    )

    /**
     * The observer is tied to lifecycleOwner and only gets events while that owner is active.
     */
    fun observeShouldPresentAPopupFragment(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<LinkingProcessResult>
    ) {
        linkingProcessResultLiveData.observe(lifecycleOwner, observer)
    }

    fun removePresentAPopupFragmentObserver(observer: Observer<LinkingProcessResult>) {
        linkingProcessResultLiveData.removeObserver(observer)
    }

    /**
     * LiveData hands its latest value to every new active observer. Setting NONE stops a popup
     * that was already handled from being shown again when a screen observes anew.
     */
    fun reestablishLinkingProcessResultState() {
        linkingProcessResultLiveData.value = LinkingProcessResult(LinkingProcessEvent.NONE, "")
    }

    fun showLogoutMessageAfterSuccess() {
        linkingProcessResultLiveData.value =
            LinkingProcessResult(LinkingProcessEvent.SHOW_LOGOUT_MESSAGE_AFTER_SUCCESS, "")
    }

    fun showContactForm() {
        linkingProcessResultLiveData.value =
            LinkingProcessResult(LinkingProcessEvent.SHOW_CONTACT_FORM, "")
    }

    /**
     * Returns a promise that settles once the search and the identity check have run and, where
     * needed, a popup event has been posted. The popup events are set inside successUi, so they
     * are written on the UI thread.
     */
    fun executeAccountLinkingProcess(
        auth0: Auth0,
        email: String,
        token: String? = null,
        comesFromSocialLogin: Boolean = false
    ): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        this.auth0 = auth0
        this.comesFromSocialLogin = comesFromSocialLogin
        // A null token keeps the stored one. If no token was ever stored, primaryIdToken!! below
        // throws here, before any promise is returned.
        if (token != null) primaryIdToken = token

        // We now have to check if the email exists (searchEmail)
        searchAuth0UserByEmail(email, primaryIdToken!!)
            .successUi { resultWithoutChecking ->

                // Now we have to check if the Identity is a social one and if
                // it is, replace the Email Account with the Social Account
                checkAccountsIdentities(resultWithoutChecking)
                    .successUi { result ->
                        // Then show the correspondent pop-up to the user, so he can continue
                        // the process: e.g: If there's no email account in the response, then
                        // the user needs to create one.
                        if (result.linkModalType?.showModal!!) {
                            // The modal type from the search result picks the popup. The three
                            // popup-driven types also set processInProgress, so the UI can tell
                            // that a flow is open.
                            when (result.linkModalType?.modalType) {
                                // This branch is taken when no email account exists yet. The UI
                                // then asks for a password and calls createNormalAccountWithEmail.
                                LINK_CREATE_EMAIL_ACTION -> {
                                    processInProgress = true
                                    emailAccountCreated = true
                                    linkingProcessResultLiveData.value =
                                        LinkingProcessResult(LinkingProcessEvent.SHOW_CREATE_PASSWORD_POPUP,
                                            null
                                        )
                                    deferred.resolve(Unit)
                                }
                                LINK_DUPLICATE_ACCOUNT_ACTION -> {
                                    processInProgress = true
                                    linkingProcessResultLiveData.value =
                                        LinkingProcessResult(LinkingProcessEvent.SHOW_DUPLICATE_ACCOUNT_POPUP,
                                            null
                                        )
                                    deferred.resolve(Unit)
                                }
                                LINK_DUPLICATE_SUBSCRIPTION_ACTION -> {
                                    processInProgress = true
                                    linkingProcessResultLiveData.value =
                                        LinkingProcessResult(LinkingProcessEvent.SHOW_DUPLICATE_SUBSCRIPTION_POPUP,
                                            null
                                        )
                                    deferred.resolve(Unit)
                                }
                                // The please-login-with-email popup is shown only for a run
                                // started from social login. Otherwise the promise resolves
                                // without posting any event.
                                LINK_LOGIN_MESSAGE -> {
                                    if (comesFromSocialLogin) {
                                        linkingProcessResultLiveData.value =
                                            LinkingProcessResult(LinkingProcessEvent.SHOW_PLEASE_LOGIN_WITH_EMAIL_POPUP,
                                                null
                                            )
                                    }
                                    deferred.resolve(Unit)
                                }
                            }
                        } else {
                            // When showModal is false, the run ends quietly with no LiveData
                            // change.
                            deferred.resolve(Unit)
                        }
                    }
                    .fail { error ->
                        deferred.reject(error)
                    }


            }
            .failUi { error ->
                deferred.reject(error)
            }

        return deferred.promise
    }

    /**
     * Search Endpoint
     */

    private fun searchAuth0UserByEmail(
        email: String,
        accessToken: String
    ): Promise<Auth0ManagementSearchResult, Exception> {
        // JSONObject.quote escapes the email, so input such as a"b is sent as "a\"b" and cannot
        // break the JSON body.
        val deferred = deferred<Auth0ManagementSearchResult, Exception>()
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val content = "{\"email\": ${JSONObject.quote(email)}}"
        val body = RequestBody.create(JSON, content)
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(Servers.address("https://management.music-portal.example/api/account/search_user"))
            .addHeader("Authorization", "Bearer $accessToken")
            .post(body)
            .build()
        println("[AccountLinking] Search URL => https://management.music-portal.example/api/account/search_user")

        // enqueue calls back on an OkHttp worker thread. This method therefore only settles the
        // promise and leaves all LiveData writes to the caller's successUi handlers.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(request: Request?, e: IOException?) {
                println("[AccountLinking] Search Endpoint FAILURE => => ${e?.localizedMessage}")
                // Transport failures, such as no network or a timeout, reject with the IOException
                // that OkHttp supplied.
                deferred.reject(e!!)
            }

            override fun onResponse(response: Response?) {
                println("[AccountLinking] Search Endpoint SUCCESS")
                val body = response?.body()
                if (response!!.isSuccessful) {
                    val gson = Gson()
                    // The body can be read only once. It is parsed straight into the shared field,
                    // which is also the value that resolves the promise.
                    this@Auth0AccountLinking.searchEmailResult =
                        gson.fromJson(body?.string(), Auth0ManagementSearchResult::class.java)
                    println("[AccountLinking] ${this@Auth0AccountLinking.searchEmailResult?.linkModalType?.modalType}")
                    deferred.resolve(this@Auth0AccountLinking.searchEmailResult!!)
                } else {
                    // Any non-2xx status rejects, with the response's toString text in the
                    // message.
                    deferred.reject(IOException("Error on Response + $response"))
                }
            }
        })

        return deferred.promise
    }

    /**
     * Synchronous. It resolves at once with the same result object, unchanged, and its only effect
     * is choosing primaryAccount.
     */
    internal fun checkAccountsIdentities(result: Auth0ManagementSearchResult):
            Promise<Auth0ManagementSearchResult, Exception> {
        val deferred = deferred<Auth0ManagementSearchResult, Exception>()
        // Reset first, so that a run with no social match cannot reuse the account found by an
        // earlier run.
        primaryAccount = null
        // Example: matches A (social), B (no identities) and C (social) leave primaryAccount as C.
        // Null match or identity lists are skipped.
        if (result.emailMatches != null) {
            for (user in result.emailMatches!!) {
                if (user.identities != null) {
                    for (identity in user.identities!!) {
                        if (identity.isSocial) {
                            // The last social identity found across all matches wins. When no
                            // match has a social identity, primaryAccount stays null.
                            primaryAccount = user
                        }
                    }
                }
            }
        }
        deferred.resolve(result)

        return deferred.promise

    }

    /**
     * SignUp Auth0 Endpoint
     */
    fun createNormalAccountWithEmail(
        context: Context,
        email: String,
        pssword: String
    ): Promise<Unit, Exception> {
        // The account is created in the "Username-Password-Authentication" connection. The promise
        // settles only after the follow-up linking call settles, or at once if sign-up fails.
        val deferred = deferred<Unit, Exception>()
        val auth = AuthenticationAPIClient(auth0!!)
        auth.signUp(email, pssword, "Username-Password-Authentication")
            .setAudience("https://login.music-portal.example/userinfo")
            .start(object : BaseCallback<Credentials, AuthenticationException> {
                override fun onSuccess(payload: Credentials?) {
                    println("[AccountLinking] SIGN UP - SUCCESS")
                    // The creation message is posted on the UI thread, and linking starts right
                    // away without waiting for the UI to show it.
                    context.runOnUiThread {
                        linkingProcessResultLiveData.value = LinkingProcessResult(
                            LinkingProcessEvent.SHOW_CREATION_SUCCESS_MESSAGE,
                            "Account Created Successfully!"
                        )
                    }
                    // Linking sends currentEmail, which comes from primaryAccount, not the email
                    // passed to this method.
                    doAccountLinking()
                        .successUi {
                            // Success and failure both end by setting the state back to NONE,
                            // after whatever event doAccountLinking posted.
                            linkingProcessResultLiveData.value = LinkingProcessResult(
                                LinkingProcessEvent.NONE,
                                ""
                            )
                            deferred.resolve(Unit)
                        }
                        .failUi {
                            linkingProcessResultLiveData.value = LinkingProcessResult(
                                LinkingProcessEvent.NONE,
                                ""
                            )
                            deferred.reject(it)
                        }
                }

                override fun onFailure(error: AuthenticationException?) {
                    // Sign-up failure shows the generic linking error string and rejects with the
                    // Auth0 exception. No linking request is sent.
                    println("[AccountLinking] SIGN UP - FAILURE => ${error!!.localizedMessage}")
                    context.runOnUiThread {
                        linkingProcessResultLiveData.value =
                            LinkingProcessResult(
                                LinkingProcessEvent.SHOW_LINKING_ERROR_MESSAGE,
                                context.getString(R.string.linking_error_message)
                            )
                    }
                    deferred.reject(error)
                }
            })

        return deferred.promise
    }

    /**
     * Link Accounts Endpoint
     */
    fun doAccountLinking(): Promise<Unit, Exception> {
        // Sends the primaryAccount email with type "linking". When no social identity was found,
        // currentEmail is null, and toString() turns it into the text null, so the body carries
        // "null".
        val deferred = deferred<Unit, Exception>()
        println("[AccountLinking] Link Accounts URL => https://management.music-portal.example/api/account/link_user")
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val content = "{\"email\": ${JSONObject.quote(currentEmail.toString())}, \"type\": \"linking\"}"
        val body = RequestBody.create(JSON, content)
        val client = OkHttpClient()

        val requestBuilder = Request.Builder()
            .url(Servers.address("https://management.music-portal.example/api/account/link_user"))
            .post(body)
        // Without a stored token, the request is sent with no Authorization header.
        primaryIdToken?.let { requestBuilder.addHeader("Authorization", "Bearer $it") }
        val request = requestBuilder.build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(request: Request?, e: IOException?) {
                println("[AccountLinking] Link Endpoint FAILURE => ${e?.localizedMessage}")
                context.runOnUiThread {
                    linkingProcessResultLiveData.value =
                        LinkingProcessResult(
                            LinkingProcessEvent.SHOW_LINKING_ERROR_MESSAGE,
                            context.getString(R.string.linking_error_message)
                        )
                }
                deferred.reject(e!!)
            }

            override fun onResponse(response: Response?) {
                println("[AccountLinking] Link Endpoint SUCCESS")
                // Both a transport failure and a rejected status post the same localized error
                // event. A 2xx body is still checked below.
                if (response!!.isSuccessful) {
                    val gson = Gson()
                    linkingResult =
                        gson.fromJson(response.body()?.string(), Auth0ManagementSearchResult::class.java)
                    // Only this modal type counts as a linked result. Other bodies with a 2xx
                    // status, an empty one too, fail as a failed request does.
                    if (linkingResult?.linkModalType?.modalType == LINK_SUCCESS_ACTION) {
                        context.runOnUiThread {
                            linkingProcessResultLiveData.value =
                                LinkingProcessResult(
                                    LinkingProcessEvent.SHOW_LINKING_SUCCESS_MESSAGE,
                                    "Accounts Linked Correctly."
                                )
                            // The confirmation email is sent but not waited for. Its outcome never
                            // changes this promise, which resolves right after the success message
                            // is posted.
                            sendEmailConfirmation()
                            deferred.resolve(Unit)
                        }
                    } else {
                        // Calls this callback's own onFailure, so an unexpected 2xx body shows the
                        // error event and rejects with an IOException that carries the status
                        // code.
                        onFailure(response.request(), IOException("Linking Response Error ${response.code()}"))
                    }
                } else {
                    context.runOnUiThread {
                        linkingProcessResultLiveData.value =
                            LinkingProcessResult(
                                LinkingProcessEvent.SHOW_LINKING_ERROR_MESSAGE,
                                context.getString(R.string.linking_error_message)
                            )
                    }
                    // Example: a 500 response rejects with "Linking Response Error 500".
                    deferred.reject(Exception("Linking Response Error ${response.code()}"))
                }
            }
        })

        return deferred.promise
    }

    /**
     * Any HTTP response, 4xx and 5xx included, resolves the promise. Only a transport failure
     * rejects it. No LiveData event is posted either way.
     */
    internal fun sendEmailConfirmation(): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()

        println("[AccountLinking] Confirmation email URL => https://management.music-portal.example/api/account/linking_confirmation")
        val JSON = MediaType.parse("application/json; charset=utf-8")
        // Name and email both come from primaryAccount. With no social match, each is sent as the
        // quoted text "null".
        val content = "{\"email\": ${JSONObject.quote(currentEmail.toString())}, \"name\": ${JSONObject.quote(currentName.toString())}}"
        val body = RequestBody.create(JSON, content)
        val client = OkHttpClient()

        val requestBuilder = Request.Builder()
            .url(Servers.address("https://management.music-portal.example/api/account/linking_confirmation"))
            .post(body)
        primaryIdToken?.let { requestBuilder.addHeader("Authorization", "Bearer $it") }
        val request = requestBuilder.build()

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(request: Request?, e: IOException?) {
                deferred.reject(e!!)
            }

            override fun onResponse(response: Response?) {
                deferred.resolve(Unit)
            }
        })
        return deferred.promise
    }

    /**
     * Static helpers that need no linking instance. Each posts a ChangeOrientation event to the
     * default EventBus for whatever subscriber handles it.
     */
    companion object {

        /**
         * Requests portrait orientation. Pair it with reestablishOrientationToFullUser to hand
         * orientation back to the user's setting.
         */
        fun forceOrientationToPortrait() {
            EventBus.getDefault()
                .post(MainActivity.ChangeOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
        }

        /**
         * Requests SCREEN_ORIENTATION_FULL_USER, which lets the device rotate again according to
         * the user's rotation setting.
         */
        fun reestablishOrientationToFullUser() {
            EventBus.getDefault()
                .post(MainActivity.ChangeOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER))
        }

    }

}
