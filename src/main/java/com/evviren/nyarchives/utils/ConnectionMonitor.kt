/*
 * Tracks whether the active network is Wi-Fi, cellular or none and tells registered listeners on
 * each change. After start registers it for connectivity broadcasts, every onReceive recomputes
 * the transport, stores it in currentTransportType and notifies each observer. stop unregisters it
 * from the given context, so it should follow a matching start. A new listener is called at once
 * with the last known type, which stays None until the first broadcast arrives.
 */
package com.evviren.nyarchives.utils

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build

class ConnectionMonitor : BroadcastReceiver() {

	/**
	 * A set, so adding the same listener twice stores and notifies it only once per change.
	 */
	private val observers = mutableSetOf<ChangeListener>()

	var currentTransportType: TransportType = TransportType.None
		private set

	interface ChangeListener {
		fun connectionChanged(type: TransportType)
	}

	fun addChangeListener(changeListener: ChangeListener) {
		observers.add(changeListener)
		// Immediate callback so a new listener gets the current state without waiting for a
		// broadcast.
		changeListener.connectionChanged(currentTransportType)
	}

	fun removeChangeListener(changeListener: ChangeListener) {
		observers.remove(changeListener)
	}

	fun start(context: Context) {
		IntentFilter().apply {
			addAction("android.net.conn.CONNECTIVITY_CHANGE")
			context.registerReceiver(this@ConnectionMonitor, this)
		}
	}

	fun stop(context: Context) {
		context.unregisterReceiver(this)
	}

	override fun onReceive(context: Context?, intent: Intent?) {
		// The safe cast yields null when the context or service is missing, which the lookup below
		// turns into None.
		val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
		currentTransportType = activeTransportFromConnectivityManager(cm)
		observers.forEach { it.connectionChanged(currentTransportType) }
	}

	private fun activeTransportFromConnectivityManager(cm: ConnectivityManager?): TransportType =
			if (Build.VERSION.SDK_INT >= 23) {
				cm?.activeNetwork?.let { activeNetwork ->
					cm.getNetworkCapabilities(activeNetwork)?.let {
						TransportType.fromNetworkCapabilities(it)
					}
				} ?: TransportType.None
			} else {
				@Suppress("DEPRECATION")
				cm?.activeNetworkInfo?.let {
					TransportType.fromTransport(it.type)
				} ?: TransportType.None
			}

	enum class TransportType {
		None,
		Wifi,
		Cellular;

		companion object {
			@TargetApi(23)
			fun fromNetworkCapabilities(networkCapabilities: NetworkCapabilities?): TransportType? =
					networkCapabilities?.let {
						// Wi-Fi is checked first, so a network reporting both transports counts as
						// Wi-Fi.
						when {
							networkCapabilities.hasTransport(TRANSPORT_WIFI) -> Wifi
							networkCapabilities.hasTransport(TRANSPORT_CELLULAR) -> Cellular
							else -> None
						}
					} ?: None

			@Suppress("DEPRECATION")
			fun fromTransport(transport: Int): TransportType? =
					when (transport) {
						// Any other legacy network type maps to None.
						TYPE_MOBILE -> Cellular
						TYPE_WIFI -> Wifi
						else -> None
					}
		}
	}
}
