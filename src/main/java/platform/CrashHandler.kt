package platform

import android.content.Context
import android.util.Log

/** Keeps the last uncaught exception in the app's preferences, then hands it on to the previous handler. */
class CrashHandler(context: Context, val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    private val context = context.applicationContext

    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            // commit, not apply: the process is about to die.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("time", System.currentTimeMillis())
                .putString("type", error.javaClass.name)
                .putString("message", error.message)
                .putString("stack", Log.getStackTraceString(error))
                .commit()
        } catch (e: Throwable) {
        }
        previous?.uncaughtException(thread, error)
    }

    companion object {
        private const val PREFS = "moonforge_crashes"

        /** The kept record as a map, or null; the record is cleared. */
        fun takeLastCrash(context: Context): Map<String, Any?>? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.contains("type")) return null
            val crash = mapOf(
                "time" to prefs.getLong("time", 0L),
                "type" to prefs.getString("type", null),
                "message" to prefs.getString("message", null),
                "stack" to prefs.getString("stack", null),
            )
            prefs.edit().clear().commit()
            return crash
        }
    }
}
