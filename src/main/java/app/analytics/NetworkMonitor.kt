/*
 * Registers one network callback when an activity starts and retries the app-info fetch each time
 * a network with internet capability changes capabilities, until the tracker is ready. The
 * callback field keeps registration single: onActivityStopped unregisters it and clears the field
 * so the next start registers again.
 */
package app.analytics

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

class NetworkMonitor(
    private val controller: IntelligenceController,
    private val tracker: IntelligenceClient
) : LifecycleTracker() {
    private var networkCallback: NetworkCallback? = null

    override fun onActivityStarted(activity: Activity) {
        // Prevents a second registration when another activity starts before the first one stops.
        if (networkCallback != null) return

        val callback = object : NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network, networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                if (tracker.isReady()) return
                controller.fetchClientAppInfo()
            }
        }
        // Stored before registering so the stop path unregisters this same object.
        networkCallback = callback

        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest =
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        connectivityManager.registerNetworkCallback(networkRequest, callback)
    }

    override fun onActivityStopped(activity: Activity) {
        if (networkCallback == null) return

        try {
            val connectivityManager =
                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // If this throws, the field stays set, so later starts skip registration until a stop
            // succeeds.
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallback = null
        } catch (e: Exception) {
            // Note: unregisterNetworkCallback => IllegalArgumentException is expected
            if (e is IllegalArgumentException) return
            Log.w("EventNetworkMonitor", e)
        }
    }
}
