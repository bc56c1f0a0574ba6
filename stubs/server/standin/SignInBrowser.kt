/*
 * Stand-in for the user's browser at the sign-in page, in Robolectric, which has no browser: it
 * installs a browser app for web links, and once the app has opened the sign-in page, signs in
 * there with an email and hands the page's redirect back to the app, as a browser does.
 */
package standin

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.auth0.android.provider.AuthenticationActivity
import com.auth0.android.provider.WebAuthProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object SignInBrowser {
    private val browser = ComponentName("org.example.browser", "org.example.browser.Browser")

    fun install() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(browser)
        packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /**
     * Waits (running the main looper) up to ten seconds for the app to open the sign-in page, and
     * signs in there with this email, through a social connection when one is named; false when
     * no page opened.
     */
    fun signIn(email: String, connection: String? = null): Boolean {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 10_000
        var opened: Intent? = null
        while (opened == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            opened = generateSequence { app.nextStartedActivity }
                .firstOrNull { it.component?.className == AuthenticationActivity::class.java.name }
            if (opened == null) Thread.sleep(20)
        }
        if (opened == null) return false
        @Suppress("DEPRECATION")
        val page = URL(opened.getParcelableExtra<Uri>("com.auth0.android.EXTRA_AUTHORIZE_URI").toString())
        (page.openConnection() as HttpURLConnection).run { check(responseCode == 200); disconnect() }
        val form = URL(page.toString() + (connection?.let { "&connection=$it" } ?: "")).openConnection() as HttpURLConnection
        form.instanceFollowRedirects = false
        form.requestMethod = "POST"
        form.doOutput = true
        form.outputStream.use { it.write("email=${URLEncoder.encode(email, "UTF-8")}&password=any".toByteArray()) }
        check(form.responseCode == 302)
        WebAuthProvider.resume(Intent(Intent.ACTION_VIEW, Uri.parse(form.getHeaderField("Location"))))
        return true
    }
}
