// Stand-in for Flutter's MethodChannel, MethodCall and pigeon's BasicMessageChannel (PigeonRequest).
package channels

import engine.BinaryMessenger
import engine.MessageHandler
import messaging.MessageCodec
import messaging.MethodCallHandler
import plugin.MethodResultReply

typealias PermissionListener = results.MethodResult

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            MessageHandler { message, reply -> h.onMethodCall(message as MethodCall, MethodResultReply(reply)) }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments), null)
}

/** A basic message channel when primary is a messenger and secondary a channel name; other callers keep other state in them. */
class PigeonRequest(val primary: Any?, val secondary: Any?, val codec: Any?, val taskQueue: Any?) {
    fun send(message: Any?, reply: (Any?) -> Unit) {
        val codec = codec as MessageCodec
        (primary as BinaryMessenger).send(secondary as String, codec.encodeMessage(message)) { reply(codec.decodeMessage(it)) }
    }
}
