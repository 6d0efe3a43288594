/*
 * Converts the install-referrer service's callbacks into a reply map and passes it, with the
 * shared done flag, the result and the client, to MainActivity.postReferrerResult. A successful
 * setup reads the referrer details; each failure code maps to a referrerFailure reason, and a
 * disconnect posts a failure of its own.
 */
package platform

import com.renvibex.moonforge.MainActivity
import kotlin.jvm.internal.Ref
import messaging.MethodResult
import referrer.InstallReferrerClient
import referrer.InstallReferrerResponse
import referrer.InstallReferrerStateListener

/** Turns the referrer service's answer into the reply map, sent once through MainActivity.postReferrerResult. */
class InstallReferrerListener(
    val client: InstallReferrerClient,
    val activity: MainActivity,
    val done: Ref.BooleanRef,
    val result: MethodResult,
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        val answer = when (responseCode) {
            InstallReferrerResponse.OK -> try {
                val details = client.installReferrer
                // The service gives timestamps in seconds, so multiplying by 1000 yields
                // milliseconds: 1700 s becomes 1700000.
                mapOf(
                    "ok" to true,
                    "referrer" to details.installReferrer,
                    "click_at" to details.referrerClickTimestampSeconds * 1000,
                    "install_begin_at" to details.installBeginTimestampSeconds * 1000,
                    "reason" to null,
                )
            } catch (e: Exception) {
                // Reading the details can throw even after OK; that case is reported as a generic
                // error.
                MainActivity.referrerFailure("error")
            }
            InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> MainActivity.referrerFailure("not_supported")
            InstallReferrerResponse.SERVICE_UNAVAILABLE -> MainActivity.referrerFailure("unavailable")
            else -> MainActivity.referrerFailure("error")
        }
        MainActivity.postReferrerResult(activity, done, result, client, answer)
    }

    override fun onInstallReferrerServiceDisconnected() {
        MainActivity.postReferrerResult(activity, done, result, client, MainActivity.referrerFailure("disconnected"))
    }
}
