// Stand-in for the credential provider's result callbacks: each hands the result to its handler.
package androidx.credentials.playservices

import credentials.CredentialResponseHandler
import credentials.CredentialResultHandler
import credentials.CredentialSuccessHandler

object CredentialProviderPlayServicesImpl {
    @JvmStatic
    fun deliverSuccess(handler: CredentialSuccessHandler, result: Any?) = handler.invoke(result)

    @JvmStatic
    fun deliverResult(handler: CredentialResultHandler, result: Any?) = handler.invoke(result)

    @JvmStatic
    fun deliverResponse(handler: CredentialResponseHandler, result: Any?) = handler.invoke(result)
}
