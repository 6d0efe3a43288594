// Stand-in for Gson's internal exception helper.
package io.flutter.plugin.platform

object q_2 {
    @JvmStatic
    fun l(message: String, cause: Throwable?): Nothing = throw RuntimeException(message, cause)
}
