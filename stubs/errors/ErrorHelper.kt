// Stand-in for Gson's internal error helper.
package errors

object ErrorHelper {
    @JvmStatic
    fun throwFailure(prefix: String, subject: String, suffix: String, cause: Throwable): Nothing =
        throwFailure(prefix + subject + suffix, cause)

    @JvmStatic
    fun throwFailure(message: String, cause: Throwable?): Nothing = throw RuntimeException(message, cause)
}
