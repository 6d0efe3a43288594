// Stand-in for the credential provider's synthetic lambdas: each hands the result to its handler.
package androidx.credentials.playservices

import credentials.CredentialResponseHandler
import credentials.CredentialResultHandler
import credentials.CredentialSuccessHandler

object CredentialProviderPlayServicesImpl {
    @JvmStatic
    fun `$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(handler: CredentialSuccessHandler, result: Any?) = handler.invoke(result)

    @JvmStatic
    fun `$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8`(handler: CredentialResultHandler, result: Any?) = handler.invoke(result)

    @JvmStatic
    fun `$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(handler: CredentialResponseHandler, result: Any?) = handler.invoke(result)
}
