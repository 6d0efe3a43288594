package speech

/** Kind 1 closes the session's input and runs recognition. */
class SessionTask(val speaker: SpeechPlugin, val state: RecognitionSession, val kind: Int) : Runnable {
    override fun run() = speaker.recognize(state)
}

/** After the wait, a result still parked is answered with what there is, and the session ends. */
class SessionTimeout(val speaker: SpeechPlugin, val state: RecognitionSession) : Runnable {
    override fun run() {
        if (state.pendingResult == null) return
        state.recognizer?.cancel()
        speaker.finish(state, null)
    }
}
