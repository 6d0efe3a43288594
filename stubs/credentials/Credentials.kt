// Stand-in for the credential library's result handlers, handed in by its caller.
package credentials

fun interface CredentialSuccessHandler {
    fun invoke(result: Any?)
}

fun interface CredentialResultHandler {
    fun invoke(result: Any?)
}

fun interface CredentialResponseHandler {
    fun invoke(result: Any?)
}
