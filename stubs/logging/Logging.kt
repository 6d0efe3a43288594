// Stand-in for the log transport's logging helper: tag, error log, debug log.
package logging

import android.util.Log

object Logging {
    @JvmStatic
    fun getTag(tag: String): String = "TRuntime.$tag"

    @JvmStatic
    fun e(tag: String, message: String, e: Throwable) {
        Log.e(getTag(tag), message, e)
    }

    @JvmStatic
    fun d(tag: String, format: String, arg: Any?) {
        val t = getTag(tag)
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg))
    }
}
