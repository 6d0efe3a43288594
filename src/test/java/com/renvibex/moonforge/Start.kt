package com.renvibex.moonforge

import android.os.Looper
import channels.MethodCall
import engine.MessageHandler
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The start: MainActivity resumed under Robolectric, then each line of the file named by -Dcalls
 * (`channel method {json arguments}`; a "pcm" array goes as bytes) sent in as the Dart side
 * would, printing each reply and what the platform sends out to the Dart side.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // The host's microphone: a 440 Hz tone in 100 ms buffers, paced as a real one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(100)
                for (i in 0 until sizeInBytes / 2) {
                    val v = (Math.sin(2 * Math.PI * 440 * t++ / 16000) * 8000).toInt()
                    audioData[offsetInBytes + 2 * i] = v.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (channel in listOf("moonforge/story", "moonforge/comms_audio")) {
            messenger.dartHandlers[channel] = MessageHandler { message, reply ->
                println("<- $channel ${show(message)}")
                reply(null)
            }
        }
        val looper = shadowOf(Looper.getMainLooper())
        for (line in File(System.getProperty("calls")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val parts = line.trim().split(Regex("\\s+"), 3)
            val arguments = parts.getOrNull(2)?.let { json(JSONObject(it), "") }
            var reply: Any? = Pending
            val handled = messenger.sendFromDart(parts[0], MethodCall(parts[1], arguments)) { reply = it }
            // A deferred reply is waited for up to 11 s of the looper's time.
            var waited = 0L
            while (handled && reply === Pending && waited < 11_000) {
                Thread.sleep(10)
                looper.idleFor(Duration.ofMillis(100))
                waited += 100
            }
            Thread.sleep(300)
            looper.idle()
            val answer = reply
            println("${parts[0]} ${parts[1]} -> " + when {
                !handled -> "no handler"
                answer === Pending -> "no reply"
                answer == null -> "not implemented"
                (answer as List<*>).size == 1 -> show(answer[0])
                else -> "error ${answer[0]}: ${answer[1]}"
            })
        }
    }

    private object Pending

    private fun json(value: Any?, key: String): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { json(value.get(it), it) }
        is JSONArray -> if (key == "pcm") ByteArray(value.length()) { value.getInt(it).toByte() }
            else List(value.length()) { json(value.get(it), "") }
        else -> value
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "${value.size} bytes"
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is MethodCall -> "${value.method} ${value.arguments}"
        else -> value.toString()
    }
}
