/*
 * Streams microphone audio as 16 kHz mono 16-bit PCM chunks. onListen stops any earlier capture,
 * opens an AudioRecord and starts a reader thread that posts each chunk to the main looper for
 * eventSink; stop clears capture and waits up to a second. The loop runs only while capture still
 * points at its own thread, so clearing or replacing that field stops the reader.
 */
package platform

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import events.EventChannel

/** Streams microphone PCM (16 kHz mono 16-bit) to the Dart side while it listens. */
class AudioHandler(val context: Context) : EventChannel.StreamHandler {
    @Volatile var eventSink: EventChannel.EventSink? = null
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var capture: Thread? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        stop()
        eventSink = events
        // The floor of 3200 bytes is 100 ms of audio: 16000 samples a second times 2 bytes.
        val size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(3200)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size,
        )
        val thread = Thread {
            val buffer = ByteArray(size)
            try {
                record.startRecording()
                while (capture === Thread.currentThread()) {
                    val n = record.read(buffer, 0, size)
                    if (n < 0) break
                    if (n == 0) continue
                    // Copied because buffer is refilled by the next read before the posted
                    // delivery runs.
                    val chunk = buffer.copyOf(n)
                    handler.post { if (capture != null) eventSink?.success(chunk) }
                }
                record.stop()
            } finally {
                record.release()
            }
        }
        capture = thread
        thread.start()
    }

    override fun onCancel(arguments: Any?) = stop()

    /** Stops capture; the recorder is released as its thread ends. */
    fun stop() {
        val thread = capture ?: return
        capture = null
        thread.join(1000)
    }

    fun dispose() {
        stop()
        eventSink = null
    }
}
