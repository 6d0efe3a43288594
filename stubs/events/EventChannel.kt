// Stand-in for Flutter's EventChannel: the Dart side's "listen"/"cancel" calls reach the stream
// handler; events go out as [event], errors as [code, message, details], the end as null.
package events

import channels.MethodCall
import engine.BinaryMessenger
import engine.MessageHandler

class EventChannel(val messenger: BinaryMessenger, val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            MessageHandler { message, reply ->
                val call = message as MethodCall
                if (call.method == "listen") h.onListen(call.arguments, Sink()) else h.onCancel(call.arguments)
                reply(listOf(null))
            }
        })
    }

    private inner class Sink : EventSink {
        override fun success(event: Any?) = messenger.send(name, listOf(event), null)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            messenger.send(name, listOf(errorCode, errorMessage, errorDetails), null)
        override fun endOfStream() = messenger.send(name, null, null)
    }
}
