package playback

import android.media.MediaPlayer
import com.renvibex.moonforge.MainActivity

/** Stops the sound preview when it completes. */
class CompletionListener(val kind: Int, val activity: MainActivity) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer?) = activity.stopSoundPreview()
}

/** Stops the sound preview when the player fails. */
class ErrorListener(val kind: Int, val activity: MainActivity) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        activity.stopSoundPreview()
        return true
    }
}
