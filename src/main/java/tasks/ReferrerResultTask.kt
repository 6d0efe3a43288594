package tasks

import kotlin.jvm.internal.Ref
import messaging.MethodResult
import referrer.InstallReferrerClient

/** Replies once with the referrer result, then ends the client's connection. */
class ReferrerResultTask(
    val kind: Int,
    val done: Ref.BooleanRef,
    val listener: MethodResult,
    val result: Map<*, *>,
    val client: InstallReferrerClient,
) : Runnable {
    override fun run() {
        if (done.element) return
        done.element = true
        listener.success(result)
        try {
            client.endConnection()
        } catch (e: Exception) {
        }
    }
}
