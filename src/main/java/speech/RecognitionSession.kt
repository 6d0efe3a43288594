package speech

import android.speech.SpeechRecognizer
import java.io.ByteArrayOutputStream
import plugin.MethodResultReply

/** One recognition: its language, the audio fed so far and what has come of it. */
class RecognitionSession(val language: String) {
    val audio = ByteArrayOutputStream()
    val transcript = StringBuilder()
    @Volatile var inputClosed = false
    @Volatile var finished = false
    @Volatile var cancelled = false
    var pendingResult: MethodResultReply? = null
    var timeout: Runnable? = null
    var recognizer: SpeechRecognizer? = null
}
