/*
 * On each connectivity broadcast, scans every network the system reports and tells its listener
 * whether Wi-Fi is connected. getConnectionState can also be called directly. Wi-Fi outranks
 * mobile, so a device on both networks reports WIFI.
 */
package com.evviren.nyarchives.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectionReceiver(val listner: ConnectionListner) : BroadcastReceiver(){
    enum class ConnectionStates{
        DISCONNECTED,
        MOBILE,
        WIFI
    }

    interface ConnectionListner{
        fun onConnectionChange(isWifiConnected: Boolean)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Other actions are ignored. The listener only gets a Boolean, so MOBILE and DISCONNECTED
        // both arrive as false.
        when (intent?.action){
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                println("Got a connectivity broadcast")

                val state = getConnectionState(context)
                listner.onConnectionChange(state == ConnectionStates.WIFI)

                println("Connection: $state")
            }
        }
    }

    fun getConnectionState(context: Context?) : ConnectionStates {
        // With a null context the cast throws instead of returning a state.
        val connManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        println("Connectivity networks: " + connManager.allNetworks.size)
        val networks = connManager.allNetworks
        var hasWifi = false
        var hasMobile = false

        for (network in networks) {
            val networkInfo = connManager.getNetworkInfo(network)

            if (networkInfo != null) {
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    // OR-ing keeps the flag true once any Wi-Fi network is connected, even if a
                    // later Wi-Fi entry is disconnected.
                    hasWifi = hasWifi or networkInfo.isConnected
                }
                if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    hasMobile = hasMobile or networkInfo.isConnected
                }
            }
        }

        when {
            // With no networks, or none connected, both flags stay false and DISCONNECTED is
            // returned.
            hasWifi -> return ConnectionStates.WIFI
            hasMobile -> return ConnectionStates.MOBILE
            else -> return ConnectionStates.DISCONNECTED
        }
    }
}
