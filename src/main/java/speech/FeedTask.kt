package speech

/** Kind 28 adds fed PCM to the session's audio while its input is open. */
class FeedTask(val kind: Int, val state: RecognitionSession, val pcm: ByteArray) : Runnable {
    override fun run() {
        if (!state.inputClosed && !state.finished && !state.cancelled) state.audio.write(pcm)
    }
}
