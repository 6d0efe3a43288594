// Stand-in for Flutter's messaging interfaces (method-call handler, message codec, key-event reply).
package messaging

typealias MethodCall = channels.MethodCall
typealias MethodResult = results.MethodResult

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

interface MessageCodec {
    fun encodeMessage(message: Any?): Any?
    fun decodeMessage(message: Any?): Any?
}

interface HandledListener {
    fun onHandled(handled: Any?)
}
