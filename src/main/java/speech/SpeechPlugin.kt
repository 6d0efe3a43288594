package speech

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.util.IllformedLocaleException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import messaging.MethodResult

/**
 * On-device speech recognition over PCM (16 kHz mono 16-bit) that the Dart side feeds in. The
 * recognizer lives on the main thread; audio is gathered on the one-thread executor.
 */
class SpeechPlugin(val context: Context) {
    @Volatile var session: RecognitionSession? = null
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val handler = Handler(Looper.getMainLooper())

    /** Marks the session cancelled, stops recognition and answers a parked result with null. */
    fun cancel() {
        val state = session ?: return
        session = null
        state.cancelled = true
        handler.post {
            state.recognizer?.cancel()
            finish(state, null)
        }
    }

    fun dispose() {
        cancel()
        executor.shutdown()
    }

    /** Closes the session's input and runs the recognizer over its audio. */
    fun recognize(state: RecognitionSession) {
        state.inputClosed = true
        val file = File(context.cacheDir, "speech-${System.nanoTime()}.pcm")
        file.writeBytes(state.audio.toByteArray())
        // The open descriptor keeps the data readable once the file's name is gone.
        val audio = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        file.delete()
        handler.post {
            if (state.finished || state.cancelled) {
                audio.close()
                return@post
            }
            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            state.recognizer = recognizer
            recognizer.setRecognitionListener(Listener(state))
            recognizer.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, state.language)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audio)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000),
            )
        }
    }

    /**
     * On the main thread: marks the session finished with the given transcript (null keeps what
     * there is), answers a parked result (empty as null), removes the timeout and ends the session.
     */
    fun finish(state: RecognitionSession, transcript: String?) {
        transcript?.let {
            state.transcript.setLength(0)
            state.transcript.append(it)
        }
        state.finished = true
        state.recognizer?.destroy()
        state.recognizer = null
        state.timeout?.let { handler.removeCallbacks(it) }
        val pending = state.pendingResult ?: return
        state.pendingResult = null
        if (session === state) session = null
        pending.success(if (state.cancelled) null else state.transcript.toString().takeIf { it.isNotEmpty() })
    }

    private inner class Listener(val state: RecognitionSession) : RecognitionListener {
        override fun onResults(results: Bundle?) = finish(state, best(results))

        override fun onPartialResults(partialResults: Bundle?) {
            best(partialResults)?.let {
                state.transcript.setLength(0)
                state.transcript.append(it)
            }
        }

        override fun onError(error: Int) = finish(state, null)

        private fun best(results: Bundle?) = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    companion object {
        /** Ends any session and opens a new one; answers "invalid_locale" or "unavailable", else null. */
        fun begin(speaker: SpeechPlugin, locale: String?): String? {
            speaker.cancel()
            val language = parse(locale) ?: return "invalid_locale"
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(speaker.context)) return "unavailable"
            speaker.session = RecognitionSession(language)
            return null
        }

        /** Answers whether on-device recognition supports the locale. */
        fun checkSupport(speaker: SpeechPlugin, locale: String?, result: MethodResult) {
            val language = parse(locale)
            if (language == null || !SpeechRecognizer.isOnDeviceRecognitionAvailable(speaker.context)) {
                result.success(false)
                return
            }
            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(speaker.context)
            val answer = { supported: Boolean ->
                speaker.handler.post {
                    recognizer.destroy()
                    result.success(supported)
                }
            }
            recognizer.checkRecognitionSupport(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, language),
                speaker.executor,
                object : RecognitionSupportCallback {
                    override fun onSupportResult(support: RecognitionSupport) {
                        answer(language in support.installedOnDeviceLanguages || language in support.supportedOnDeviceLanguages)
                    }

                    override fun onError(error: Int) {
                        answer(false)
                    }
                },
            )
        }

        /** The locale's BCP 47 tag, or null when it is missing, blank or unparseable. */
        private fun parse(locale: String?): String? {
            if (locale.isNullOrBlank()) return null
            return try {
                Locale.Builder().setLanguageTag(locale.replace('_', '-')).build().toLanguageTag().takeIf { it != "und" }
            } catch (e: IllformedLocaleException) {
                null
            }
        }
    }
}
