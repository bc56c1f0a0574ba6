/*
 * Stand-in for the app's servers, which can't be had here: the content API (Contentful sync and
 * entries, subscriptions, account settings, emails), the home API, the playlists API, the plan
 * prices, the account-linking API, the listen and device reports, the video API, the Auth0
 * sign-in server and the image CDN (plain pictures). One JDK HttpServer on 127.0.0.1 serves each
 * of them under /<original host>/<path>. Content comes from a data folder (entries/, assets/,
 * prices.json, videos/); users, tokens, playlists, mails, settings and reports are kept in memory.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object StandInServer {
    /** The system property that the app's Servers.address reads. */
    const val Setting = "nyarchives.servers"

    private var server: HttpServer? = null
    lateinit var content: Content
        private set
    lateinit var accounts: Accounts
        private set

    /**
     * Starts the stand-in on a free port of 127.0.0.1, serving from dataDir (sync pages of
     * pageSize items), and points the app's servers at it. Returns its base URL.
     */
    fun start(dataDir: File = File("stubs/server/data"), pageSize: Int = 20): String {
        stop()
        content = Content(dataDir, pageSize)
        accounts = Accounts()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        val base = "http://127.0.0.1:${http.address.port}"
        System.setProperty(Setting, base)
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty(Setting)
    }

    // What tests may reach: the state the app left on the servers, and the one paid switch.

    /** Only test code calls this: the user with this email gets a current yearly subscription. */
    fun setPaid(email: String, paid: Boolean = true) = synchronized(this) { accounts.user(email).paid = paid }

    /** Every token issued so far is refused from now on, as after a sign-out elsewhere. */
    fun revokeTokens() = synchronized(this) { accounts.revokeTokens() }

    val signIns get() = accounts.signIns
    val mails get() = accounts.mails.toList()
    val listens get() = accounts.listens.toList()
    val devices get() = accounts.devices.toList()
    fun settings(email: String) = accounts.user(email).settings
    fun playlists(email: String) = accounts.user(email).playlists.toList()

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            synchronized(this) { route(call) }
        } catch (e: Exception) {
            Reply(500, json("error" to e.toString()))
        }
        val bytes = reply.bytes
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(call: Call): Reply = when (call.host) {
        "content.example" -> {
            val user = accounts.bearer(call)
            when {
                user == null -> Reply(401, json("error" to "invalid token"))
                call.path == "/api/contentful/spaces/YOUR_SPACE_ID/sync" -> content.sync(call.query)
                call.path == "/api/contentful/spaces/YOUR_SPACE_ID/entries" -> content.entries(call.query)
                else -> accounts.contentApi(call, user)
            }
        }
        "management.vault-app.example" -> if (call.path == "/api/v2/home") content.home() else notFound
        "management.music-vault.example" ->
            if (call.path == "/api/subscriptions/plan-prices") content.planPrices() else notFound
        "api.vimeo.com" -> content.video(call.path.removePrefix("/videos/"))
        "management.media-service.example" -> accounts.playlists(call)
        "management.music-portal.example" -> accounts.linking(call)
        "api.music-vault.example" -> accounts.report(call)
        "login.music-portal.example" -> accounts.signIn(call)
        "images.ctfassets.net" -> content.image(call.path)
        else -> notFound
    }
}

/** One request: the original host, the path on it, the query, the body and the bearer token. */
class Call(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val host: String
    val path: String
    val query: Map<String, String> = params(exchange.requestURI.rawQuery)
    val body: String = exchange.requestBody.readBytes().decodeToString()
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    /** The address the client used for this server, such as http://127.0.0.1:8089. */
    val base: String = "http://" + exchange.requestHeaders.getFirst("Host")

    init {
        val parts = exchange.requestURI.rawPath.removePrefix("/").split("/", limit = 2)
        host = parts[0]
        path = "/" + parts.getOrElse(1) { "" }
    }

    fun json(): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject

    /** The body as JSON or as a form. */
    fun fields(): Map<String, String> =
        if (body.trimStart().startsWith("{")) json().entrySet().associate { it.key to it.value.asString }
        else params(body)
}

class Reply(val status: Int, val body: String, val type: String = "application/json", val location: String? = null,
            val bytes: ByteArray = body.toByteArray())

val notFound = Reply(404, json("error" to "Not found"))

fun ok(body: Any) = Reply(200, if (body is String) body else Gson().toJson(body))

fun json(vararg pairs: Pair<String, Any?>): String = Gson().toJson(mapOf(*pairs))

fun params(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
    val (key, value) = (it.split("=", limit = 2) + "").take(2)
    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
}
