/*
 * Answers one method per kind: kind 1 reports the active network's transport, kind 0 returns
 * recent touch gestures oldest first from TouchTracker; every other pairing of kind and method is
 * not implemented.
 */
package platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResult

/** Kind 1 answers moonforge/network, kind 0 moonforge/device_checks. */
class NetworkHandler(val context: Context, val kind: Int) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when {
            kind == 1 && call.method == "connectionType" -> result.success(connectionType())
            kind == 0 && call.method == "touchSamples" -> result.success(TouchTracker.ordered())
            else -> result.notImplemented()
        }
    }

    private fun connectionType(): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, reads as none.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        // Checked in this order, so a network with both Wi-Fi and cellular transports reports
        // wifi; other transports fall to none.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    }
}
