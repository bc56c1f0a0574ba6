package com.evviren.nyarchives.loginManager

import android.app.Dialog
import android.content.Context
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.BaseCallback
import com.auth0.android.jwt.JWT
import com.auth0.android.provider.AuthCallback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile
import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.refreshManager.RefreshManager
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.runOnUiThread
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Signs the user in and out on Auth0 and keeps the credentials, which CredentialsManager stores
 * and renews with the refresh token.
 */
class LoginManager(private val context: Context) : KoinComponent, AnkoLogger {
    private val auth0 = Auth0("CLIENT_ID_PLACEHOLDER", Servers.address("https://login.music-portal.example/")).apply {
        isOIDCConformant = true
    }
    private val client = AuthenticationAPIClient(auth0)
    private val storage = SharedPreferencesStorage(context)
    private val credentialsManager = CredentialsManager(client, storage)

    /**
     * The id token, which the app's own servers take as the bearer. It is read from the stored
     * credentials, so a renewal applies to the next request.
     */
    val bearer: String
        get() = storage.retrieveString("com.auth0.id_token") ?: ""

    val service = Service()

    inner class Service {
        /**
         * True while credentials are stored that are valid or can be renewed.
         */
        fun isLoggedIn(): Boolean = credentialsManager.hasValidCredentials()
    }

    /**
     * Hands back the stored credentials, renewed first when they have expired. Fails with a
     * CredentialsManagerException when none are stored or the renewal is refused.
     */
    fun refreshToken(): Promise<Credentials, Exception> {
        val deferred = deferred<Credentials, Exception>()
        credentialsManager.getCredentials(object : BaseCallback<Credentials, CredentialsManagerException> {
            override fun onSuccess(payload: Credentials?) {
                deferred.resolve(payload!!)
            }

            override fun onFailure(error: CredentialsManagerException?) {
                deferred.reject(error!!)
            }
        })
        return deferred.promise
    }

    /**
     * The signed-in user's profile. A token that the server refuses fails with
     * ExpiredTokenException.
     */
    fun retrieveUserInfo(context: Context): Promise<UserProfile, Exception> {
        val deferred = deferred<UserProfile, Exception>()
        client.userInfo(storage.retrieveString("com.auth0.access_token") ?: "")
            .start(object : BaseCallback<UserProfile, AuthenticationException> {
                override fun onSuccess(payload: UserProfile?) {
                    info { "Signed in as ${payload?.email}" }
                    deferred.resolve(payload!!)
                }

                override fun onFailure(error: AuthenticationException?) {
                    deferred.reject(if (error?.statusCode == 401) ExpiredTokenException(error) else error!!)
                }
            })
        return deferred.promise
    }

    fun logout(): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        credentialsManager.clearCredentials()
        deferred.resolve(Unit)
        return deferred.promise
    }

    /**
     * Opens the sign-in page in the browser over the main screen and keeps the credentials that
     * come back. The signed-in account is then checked for linking.
     */
    fun login(context: Context): Promise<Credentials, Exception> {
        val deferred = deferred<Credentials, Exception>()
        val activity = get<RefreshManager>().mainActivity?.get()
        if (activity == null) {
            deferred.reject(AuthenticationException("a0.no_activity", "No screen to sign in on"))
            return deferred.promise
        }
        context.runOnUiThread {
            WebAuthProvider.login(auth0)
                .withScope("openid profile email offline_access")
                .withAudience("https://login.music-portal.example/userinfo")
                .start(activity, object : AuthCallback {
                    override fun onFailure(dialog: Dialog) {
                        dialog.show()
                        deferred.reject(AuthenticationException("a0.browser_not_available", "Sign-in could not start"))
                    }

                    override fun onFailure(exception: AuthenticationException) {
                        deferred.reject(exception)
                    }

                    override fun onSuccess(credentials: Credentials) {
                        credentialsManager.saveCredentials(credentials)
                        val idToken = JWT(credentials.idToken!!)
                        get<Auth0AccountLinking>().executeAccountLinkingProcess(auth0,
                            idToken.getClaim("email").asString() ?: "", credentials.idToken,
                            !idToken.subject!!.startsWith("auth0|"))
                        deferred.resolve(credentials)
                    }
                })
        }
        return deferred.promise
    }
}
