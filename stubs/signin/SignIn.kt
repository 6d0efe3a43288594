// Stand-in for the sign-in plugin's pending reply and the sign-in service's plain results.
package signin

data class AccountData(val email: String, val id: String, val displayName: String?)

data class TokenData(val accessToken: String)

fun interface Reply {
    fun reply(values: List<Any?>)
}

class PendingReply(val type: Int, val values: MutableList<Any?>, val callback: Reply) {
    /** Replies with the error as [code, message, details]. */
    fun fail(e: Exception?) = callback.reply(listOf(e?.javaClass?.simpleName ?: "error", e?.message, null))
}
