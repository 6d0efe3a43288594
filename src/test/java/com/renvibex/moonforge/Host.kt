package com.renvibex.moonforge

import android.os.Looper
import channels.MethodCall
import engine.MessageHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity resumed under Robolectric, with the Dart side of the Flutter stand-in. */
class Host {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /** What the platform sent to the Dart side, by channel. */
    val received = ArrayList<Pair<String, Any?>>()

    fun listen(channel: String) {
        messenger.dartHandlers[channel] = MessageHandler { message, reply ->
            received.add(channel to message)
            reply(null)
        }
    }

    /** Sends a call in; the reply envelope ([value], [code, message, details] or null), NONE when unanswered, NO_HANDLER. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: Any? = NONE
        if (!messenger.sendFromDart(channel, MethodCall(method, arguments)) { reply = it }) return NO_HANDLER
        idle()
        return reply
    }

    /** The value of a call that succeeds. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? =
        (send(channel, method, arguments) as List<*>).single()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        val NONE = Any()
        val NO_HANDLER = Any()
    }
}
