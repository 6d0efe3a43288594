/*
 * Tests the gov_speech channel's recognition sessions and the comms_audio microphone stream on a
 * MainActivity run by Host. A session is begun with a locale, fed PCM chunks and ended. The end
 * reply stays parked until the shadow SpeechRecognizer reports results, the session is cancelled,
 * or 10 s of looper time pass. later sends such a call and leaves its envelope in reply, while
 * await idles the main looper until a condition holds. The started recognizer is polled for
 * through the shadow's latest instance.
 */
package speech

import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.renvibex.moonforge.Host
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private lateinit var host: Host
    /**
     * Holds Host.NONE while a later call is unanswered, otherwise its reply envelope.
     */
    private var reply: Any? = null

    @Before
    fun setUp() {
        host = Host()
    }

    private fun speech(method: String, arguments: Map<String, Any?>? = null) = host.call("moonforge/gov_speech", method, arguments)

    /** Sends a call whose answer may come later; it lands in reply. */
    private fun later(method: String, arguments: Map<String, Any?>? = null) {
        reply = Host.NONE
        host.messenger.sendFromDart("moonforge/gov_speech", channels.MethodCall(method, arguments)) { reply = it }
    }

    private fun await(done: () -> Boolean) {
        // Tries 300 times, 10 ms apart, idling the looper each time so work posted from other
        // threads can run; it fails after roughly 3 s.
        repeat(300) {
            host.idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Begins a session, feeds the chunks and ends it; the recognizer that was started. */
    private fun recognize(vararg chunks: ByteArray): ShadowSpeechRecognizer {
        assertNull(speech("begin", mapOf("locale" to "en-US")))
        for (chunk in chunks) assertNull(speech("feed", mapOf("pcm" to chunk)))
        later("end")
        await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun endAnswersTheTranscriptOfTheFedAudio() {
        assertEquals("invalid_locale", speech("begin", mapOf("locale" to " ")))
        assertNull(speech("end"))
        // The empty chunk adds nothing, so the recognizer's audio source reads back exactly bytes
        // 1 to 5 in order.
        val recognizer = recognize(byteArrayOf(1, 2), byteArrayOf(), byteArrayOf(3, 4, 5))
        val intent = recognizer.lastRecognizerIntent
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val audio = intent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE)!!
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), ParcelFileDescriptor.AutoCloseInputStream(audio).readBytes())
        // end stays unanswered until the recognizer reports results.
        assertSame(Host.NONE, reply)
        recognizer.triggerOnResults(results("hello moon"))
        host.idle()
        assertEquals(listOf("hello moon"), reply)
        // Results close the session, and a feed afterwards is still answered null.
        assertNull(host.activity.speechHandler!!.session)
        assertNull(speech("feed", mapOf("pcm" to byteArrayOf(9))))
    }

    @Test
    fun endTimesOutWithWhatThereIs() {
        val recognizer = recognize(byteArrayOf(1, 2))
        recognizer.triggerOnPartialResults(results("hello"))
        // After 9 s the partial text is still held back. At 10 s of looper time end answers with
        // the last partial and the recognizer is destroyed; with no partials, the timeout answers
        // null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertSame(Host.NONE, reply)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("hello"), reply)
        assertTrue(recognizer.isDestroyed)
        recognize(byteArrayOf(3))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(null), reply)
    }

    @Test
    fun cancelAnswersAParkedEndWithNull() {
        val recognizer = recognize(byteArrayOf(1, 2))
        // cancel answers the parked end with a null success envelope, destroys the recognizer and
        // clears the session.
        assertNull(speech("cancel"))
        assertEquals(listOf(null), reply)
        assertTrue(recognizer.isDestroyed)
        assertNull(host.activity.speechHandler!!.session)
    }

    @Test
    fun supportAsksTheOnDeviceRecognizer() {
        // support is answered asynchronously; an installed on-device language list that contains
        // en-US gives true.
        later("support", mapOf("locale" to "en-US"))
        await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("en-US")).build())
        await { reply !== Host.NONE }
        assertEquals(listOf(true), reply)
        // When the shadow reports no on-device recognition, support answers false at once and
        // begin answers unavailable. The flag is set on the class, so it is switched back
        // afterwards.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        assertEquals(false, speech("support", mapOf("locale" to "en-US")))
        assertEquals("unavailable", speech("begin", mapOf("locale" to "en-US")))
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    }

    @Test
    fun commsAudioStreamsMicrophonePcmWhileListened() {
        // Every read fills the buffer with 7 after 20 ms, so each streamed chunk is all sevens.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                audioData.fill(7, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        host.listen("moonforge/comms_audio")
        assertEquals(listOf(null), host.send("moonforge/comms_audio", "listen"))
        await { host.received.size >= 2 }
        // Each message sent to comms_audio is a one-element list holding a PCM chunk.
        val chunk = (host.received.first().second as List<*>).single() as ByteArray
        assertTrue(chunk.isNotEmpty() && chunk.all { it == 7.toByte() })
        // After cancel, no further chunk arrives within 100 ms.
        host.send("moonforge/comms_audio", "cancel")
        val heard = host.received.size
        Thread.sleep(100)
        host.idle()
        assertEquals(heard, host.received.size)
        host.send("moonforge/comms_audio", "listen")
        await { host.received.size > heard }
        // Destroying the activity also stops a running stream.
        host.controller.pause().stop().destroy()
        val atCleanup = host.received.size
        Thread.sleep(100)
        host.idle()
        assertEquals(atCleanup, host.received.size)
    }
}
