// Stand-in for the sign-in plugin's authorization errors and result helper.
package authorization

import results.ResultCallback

enum class ErrorCode { AUTHORIZE_FAILURE }

class AuthorizationError(val code: ErrorCode, override val message: String?, val details: Any?) : Exception(message)

object AuthorizationResults {
    @JvmStatic
    fun completeWithError(callback: ResultCallback, error: AuthorizationError) = callback.invoke(Result.failure(error))
}
