package com.evviren.nyarchives

/**
 * The one setting for where the servers are. Every address that the code names stays its default;
 * the system property nyarchives.servers (such as http://127.0.0.1:8089) sends each of them to
 * that server instead, under a path that starts with the address's own host.
 */
object Servers {
    const val Setting = "nyarchives.servers"

    fun address(url: String): String {
        val base = System.getProperty(Setting) ?: return url
        return url.replaceFirst(Regex("^https?://"), base.trimEnd('/') + "/")
    }
}
