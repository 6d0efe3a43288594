// Stand-in for the Flutter engine: no Dart VM runs; its messenger carries messages both ways in
// this process, and its plugin registry holds the plugins that the generated registrant adds.
package engine

import android.content.Context
import webview.WebViewPlugin

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val pluginRegistry = PluginRegistry()

    init {
        pluginRegistry.plugins[WebViewPlugin::class.java] = WebViewPlugin()
    }
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class PluginRegistry {
    val plugins = HashMap<Class<*>, Any>()
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: (Any?) -> Unit)
}

/** The platform's handlers by channel name, and the Dart side's, which hears what the platform sends out. */
class BinaryMessenger {
    private val handlers = HashMap<String, MessageHandler>()
    val dartHandlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Platform to Dart; the reply is null when the Dart side has no handler. */
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) {
        val handler = dartHandlers[channel]
        if (handler == null) reply?.invoke(null) else handler.onMessage(message) { reply?.invoke(it) }
    }

    /** Dart to platform; false when no handler is set on the channel. */
    fun sendFromDart(channel: String, message: Any?, reply: (Any?) -> Unit): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMessage(message, reply)
        return true
    }
}
