/*
 * Groups string constants in a companion object: a connection host, a token, playback and data
 * settings, and a service class name. The yes/no options and the bit rate are stored as strings,
 * not as booleans or numbers.
 */
package com.evviren.nyarchives.playback

class PritaTecDefaults {
    companion object {
        const val ConnectURL = "connect.musicvault.example"
        const val AuthToken = "123456789"
        const val AdaptiveMode = "YES"
        const val CachedBitRate = "160"
        const val NormalizedLoudness = "NO"
        const val LimitMobileData = "YES"
        const val OfflinePlayback = "NO"
        const val StreamServiceName = "com.pritatec.player.PritaTecService"
    }
}
