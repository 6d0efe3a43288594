// Stand-in for the log transport's logging helper: tag, error log, debug log.
package android.support.v4.media.session

import android.util.Log

object a_2 {
    @JvmStatic
    fun u(tag: String): String = "TRuntime.$tag"

    @JvmStatic
    fun l(tag: String, message: String, e: Throwable) {
        Log.e(u(tag), message, e)
    }

    @JvmStatic
    fun i(tag: String, format: String, arg: Any?) {
        val t = u(tag)
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg))
    }
}
