// Stand-in for Flutter's reply to one incoming method call: success as [value], error as
// [code, message, details], not implemented as null.
package plugin

import results.MethodResult

class MethodResultReply(private val reply: (Any?) -> Unit) : MethodResult {
    override fun success(result: Any?) = reply(listOf(result))

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        reply(listOf(errorCode, errorMessage, errorDetails))

    override fun notImplemented() = reply(null)
}
