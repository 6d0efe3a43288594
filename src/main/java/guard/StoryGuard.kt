package guard

import com.renvibex.moonforge.MainActivity

/** Tells the Dart side, on moonforge/story, that the guarded story renderer was lost. */
class StoryGuard(val activity: MainActivity, val id: Long, val kind: Int) : Runnable {
    override fun run() {
        activity.storyChannel?.invokeMethod("storyRendererGone", mapOf("id" to id))
    }
}
