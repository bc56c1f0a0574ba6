/*
 * The stand-in's users and what they do: the Auth0 sign-in server (any email signs in), the
 * subscriptions (unpaid unless test code sets a user paid), account settings, emails, playlists,
 * account linking and the listen and device reports.
 */
package standin

import com.google.gson.JsonObject
import java.math.BigInteger
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

const val EmailConnection = "Username-Password-Authentication"

class User(val id: String, val email: String, val connection: String) {
    val name get() = email.substringBefore("@")
    var paid = false
    /** The email account that this social account was linked into. */
    var linked: User? = null
    val settings = mutableMapOf<String, Any?>()
    val playlists = mutableListOf<MutableMap<String, Any?>>()
    val pritatecToken = UUID.randomUUID().toString()
    fun info() = mapOf("_id" to id, "email" to email, "verified" to "true", "name" to name, "username" to name)
}

class Accounts {
    private val users = mutableListOf<User>()
    private val codes = mutableMapOf<String, Map<String, String>>()
    private val accessTokens = mutableMapOf<String, Pair<User, Long>>()
    private val idTokens = mutableMapOf<String, Pair<User, Long>>()
    private val refreshTokens = mutableMapOf<String, User>()
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    var tokenSeconds = 86400L
    var signIns = 0
        private set
    val mails = mutableListOf<JsonObject>()
    val listens = mutableListOf<Map<String, String>>()
    val devices = mutableListOf<Map<String, String>>()

    fun user(email: String, connection: String = EmailConnection) = run {
        users.firstOrNull { it.email == email && it.connection == connection }
            ?: User((if (connection == EmailConnection) "auth0" else connection) + "|" + (users.size + 1), email, connection)
                .also { users.add(it) }
    }.let { it.linked ?: it }

    private fun now() = Instant.now().epochSecond

    private fun random() = UUID.randomUUID().toString().replace("-", "")

    /** The user whose id token the request carries, while it is valid. */
    fun bearer(call: Call): User? = idTokens[call.bearer]?.takeIf { it.second > now() }?.first?.let { it.linked ?: it }

    fun revokeTokens() {
        accessTokens.clear(); idTokens.clear(); refreshTokens.clear()
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun unsigned(n: BigInteger) = n.toByteArray().let { if (it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

    /** An RS256 JSON web token, signed with the key that jwks.json publishes. */
    private fun jwt(claims: Map<String, Any?>): String {
        val body = b64(json("alg" to "RS256", "typ" to "JWT", "kid" to "stand-in").toByteArray()) + "." +
            b64(json(*claims.toList().toTypedArray()).toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(body.toByteArray()) }.sign()
        return body + "." + b64(signature)
    }

    private fun tokens(call: Call, user: User, clientId: String?, nonce: String?, refresh: String?): Reply {
        val expires = now() + tokenSeconds
        val access = random()
        val id = jwt(mapOf(
            "iss" to call.base + "/login.music-portal.example/", "sub" to user.id, "aud" to clientId,
            "iat" to now(), "exp" to expires, "nonce" to nonce, "email" to user.email, "name" to user.name,
            "nickname" to user.name, "email_verified" to true
        ))
        accessTokens[access] = user to expires
        idTokens[id] = user to expires
        val refreshToken = refresh ?: random().also { refreshTokens[it] = user }
        return ok(mapOf("access_token" to access, "id_token" to id, "refresh_token" to refreshToken,
            "token_type" to "Bearer", "expires_in" to tokenSeconds, "scope" to "openid profile email offline_access"))
    }

    /** Auth0: the sign-in page, code and token grants, user info, keys and sign-up. */
    fun signIn(call: Call): Reply {
        val fields = call.fields()
        return when ("${call.method} ${call.path}") {
            "GET /authorize" -> Reply(200, "<html><body><form method=\"post\">" +
                "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">" +
                "<button type=\"submit\">Sign in</button></form></body></html>", "text/html")
            "POST /authorize" -> {
                val email = fields["email"].orEmpty()
                if (email.isEmpty()) return Reply(400, json("error" to "invalid_request"))
                val user = user(email, call.query["connection"] ?: EmailConnection)
                val code = random()
                // A code stays valid until it is redeemed, without the short expiry that Auth0's
                // authorization codes have.
                codes[code] = call.query + ("user" to user.id)
                signIns++
                val redirect = call.query["redirect_uri"].orEmpty()
                Reply(302, "", "text/html", redirect + (if ("?" in redirect) "&" else "?") +
                    "code=$code&state=" + URLEncoder.encode(call.query["state"].orEmpty(), "UTF-8"))
            }
            "POST /oauth/token" -> when (fields["grant_type"]) {
                "authorization_code" -> {
                    val request = codes.remove(fields["code"])
                    val challenge = fields["code_verifier"]?.let {
                        b64(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
                    }
                    if (request == null || request["code_challenge"] != challenge ||
                        request["redirect_uri"] != fields["redirect_uri"]) {
                        Reply(403, json("error" to "invalid_grant", "error_description" to "Invalid authorization code"))
                    } else {
                        tokens(call, users.first { it.id == request["user"] }, request["client_id"], request["nonce"], null)
                    }
                }
                "refresh_token" -> refreshTokens[fields["refresh_token"]]?.let {
                    // This grant hands the same refresh token back in its reply, whereas Auth0
                    // leaves refresh_token out or, with rotation, issues a new one.
                    tokens(call, it, fields["client_id"], null, fields["refresh_token"])
                } ?: Reply(403, json("error" to "invalid_grant", "error_description" to "Unknown or invalid refresh token."))
                "http://auth0.com/oauth/grant-type/password-realm" ->
                    users.firstOrNull { it.email == fields["username"] && it.connection == (fields["realm"] ?: EmailConnection) }
                        ?.let { tokens(call, it, fields["client_id"], null, null) }
                        ?: Reply(403, json("error" to "invalid_grant", "error_description" to "Wrong email or password."))
                else -> Reply(400, json("error" to "unsupported_grant_type"))
            }
            "GET /userinfo" -> accessTokens[call.bearer]?.takeIf { it.second > now() }?.first?.let {
                ok(mapOf("sub" to it.id, "email" to it.email, "email_verified" to true, "name" to it.name, "nickname" to it.name))
            } ?: Reply(401, json("error" to "invalid_token"))
            "GET /.well-known/jwks.json" -> (keys.public as RSAPublicKey).let {
                ok(mapOf("keys" to listOf(mapOf("kty" to "RSA", "use" to "sig", "alg" to "RS256", "kid" to "stand-in",
                    "n" to b64(unsigned(it.modulus)), "e" to b64(unsigned(it.publicExponent))))))
            }
            "POST /dbconnections/signup" -> user(fields["email"].orEmpty(), fields["connection"] ?: EmailConnection).let {
                // An email that already signed up gets its existing user back here, whereas
                // Auth0's signup answers an existing email with an error; the password is not
                // stored.
                ok(mapOf("_id" to it.id.substringAfter("|"), "email" to it.email, "email_verified" to false))
            }
            else -> notFound
        }
    }

    /** content.example: subscriptions, account settings and emails. */
    fun contentApi(call: Call, user: User): Reply = when ("${call.method} ${call.path}") {
        "GET /api/subscriptions" -> {
            val subscription = if (user.paid) mapOf(
                "id" to "sub_" + user.id.substringAfter("|"), "status" to "active", "active" to true,
                "planId" to "NYA-UNLIMITED-YEARLY", "current_period_start" to now() - 86400,
                "current_period_end" to now() + 365 * 86400
            ) else mapOf("id" to "", "status" to "none", "active" to false, "planId" to "NYA-FREE")
            ok(mapOf("pritatec_jwt" to user.pritatecToken, "subscription" to subscription))
        }
        "PUT /api/account/settings" -> call.json().let {
            user.settings[it["type"].asString] = it["values"]
            ok(it.toString())
        }
        "POST /api/emails" -> call.json().let {
            it.addProperty("user", user.email)
            mails.add(it)
            ok(json("status" to "created"))
        }
        else -> notFound
    }

    private fun playlistJson(user: User, playlist: Map<String, Any?>) = playlist + ("userName" to user.name)

    /** The playlists API: the signed-in user's playlists, created, renamed, deleted and edited. */
    fun playlists(call: Call): Reply {
        val user = bearer(call) ?: return Reply(401, json("error" to "invalid token"))
        val parts = call.path.removePrefix("/api/playlists").split("/").filter { it.isNotEmpty() }
        if (parts.isEmpty()) return when (call.method) {
            "GET" -> ok(mapOf("playlists" to user.playlists.map { playlistJson(user, it) }, "userInfo" to user.info()))
            "POST" -> {
                val body = call.json()
                val date = Instant.now().atOffset(ZoneOffset.UTC)
                val playlist = mutableMapOf<String, Any?>(
                    "_id" to random().take(24), "title" to body["title"]?.asString.orEmpty(), "userId" to user.id,
                    "createdAt" to Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(), "type" to "user-playlist", "assetIds" to listOf<String>(),
                    "displayDate" to mapOf("month" to date.monthValue - 1, "day" to date.dayOfMonth, "year" to date.year),
                    "tracks" to body.getAsJsonArray("tracks")?.map { mapOf("_id" to it.asString, "_type" to "track") }.orEmpty()
                )
                user.playlists.add(playlist)
                ok(playlistJson(user, playlist))
            }
            else -> notFound
        }
        val playlist = user.playlists.firstOrNull { it["_id"] == parts[0] } ?: return notFound
        @Suppress("UNCHECKED_CAST")
        val tracks = playlist["tracks"] as List<Map<String, String>>
        val ids = call.json().getAsJsonArray("tracks")?.map { it.asString }.orEmpty()
        when ("${call.method} ${parts.drop(1).joinToString("/")}") {
            "PUT " -> playlist["title"] = call.json()["title"].asString
            "DELETE " -> user.playlists.remove(playlist)
            "POST tracks/add" -> playlist["tracks"] = tracks + ids.map { mapOf("_id" to it, "_type" to "track") }
            "POST tracks/remove" -> playlist["tracks"] = tracks.filter { it["_id"] !in ids }
            else -> return notFound
        }
        return ok(playlistJson(user, playlist))
    }

    /**
     * Account linking. A social user whose email has no email account is asked to create one;
     * with one, it is a duplicate account, or a duplicate subscription when both are paid.
     */
    fun linking(call: Call): Reply {
        val user = bearer(call) ?: return Reply(401, json("error" to "invalid token"))
        val email = call.json()["email"]?.asString.orEmpty()
        val matches = users.filter { it.email == email }
        val emailAccount = matches.firstOrNull { it.connection == EmailConnection }
        fun modal(type: String?) = mapOf("showModal" to (type != null), "modalType" to type)
        return when (call.path) {
            "/api/account/search_user" -> ok(mapOf(
                "emailMatches" to matches.map {
                    mapOf("email" to it.email, "email_verified" to true, "nickname" to it.name, "user_id" to it.id,
                        "identities" to listOf(mapOf("provider" to it.connection, "user_id" to it.id.substringAfter("|"),
                            "connection" to it.connection, "isSocial" to (it.connection != EmailConnection))))
                },
                "linkModalType" to modal(when {
                    user.connection == EmailConnection -> null
                    emailAccount == null -> "email-account"
                    emailAccount.paid && user.paid -> "duplicate-subscription"
                    else -> "duplicate-account"
                })
            ))
            "/api/account/link_user" -> if (emailAccount == null) Reply(404, json("error" to "No account with this email"))
                else {
                    emailAccount.paid = emailAccount.paid || user.paid
                    emailAccount.playlists.addAll(user.playlists)
                    user.linked = emailAccount
                    ok(mapOf("linkModalType" to modal("linking-success")))
                }
            "/api/account/linking_confirmation" -> {
                mails.add(call.json().apply { addProperty("subject", "linking confirmation") })
                ok(json("status" to "sent"))
            }
            else -> notFound
        }
    }

    /** The listen and device reports, taken with the pritatec token of the subscription reply. */
    fun report(call: Call): Reply {
        val user = users.firstOrNull { it.pritatecToken == call.query["token"] }
            ?: return Reply(401, json("status" to "invalid token"))
        val report = call.query - "token" + ("user" to user.email)
        when {
            call.path == "/device" -> devices.add(report)
            call.path.startsWith("/track/") && call.path.endsWith("/listen") ->
                listens.add(report + ("trackId" to call.path.removePrefix("/track/").removeSuffix("/listen")))
            else -> return notFound
        }
        return ok(json("status" to "ok"))
    }
}
