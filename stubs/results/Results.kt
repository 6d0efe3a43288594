// Stand-in for Flutter's MethodChannel.Result and pigeon's reply callback.
package results

interface MethodResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}

fun interface ResultCallback {
    fun invoke(result: Result<Any?>)
}
