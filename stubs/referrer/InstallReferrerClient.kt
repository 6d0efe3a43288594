// Stand-in for the Play Store's install-referrer service client: no store is bound; it answers
// startConnection with responseCode (SERVICE_UNAVAILABLE unless a host sets it) and serves details.
package referrer

import android.content.Context

class InstallReferrerClient(val context: Context) {
    fun startConnection(listener: InstallReferrerStateListener) = listener.onInstallReferrerSetupFinished(responseCode)

    /** No service is bound, so there is nothing to release. */
    fun endConnection() {}

    val installReferrer: ReferrerDetails
        get() = details ?: throw IllegalStateException("Not connected")

    companion object {
        @JvmStatic var responseCode = InstallReferrerResponse.SERVICE_UNAVAILABLE
        @JvmStatic var details: ReferrerDetails? = null
    }
}

object InstallReferrerResponse {
    const val SERVICE_DISCONNECTED = -1
    const val OK = 0
    const val SERVICE_UNAVAILABLE = 1
    const val FEATURE_NOT_SUPPORTED = 2
    const val DEVELOPER_ERROR = 3
}

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    val installReferrer: String?,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
)
