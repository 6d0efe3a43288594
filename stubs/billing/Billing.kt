// Stand-in for the in-app-purchase plugin's pigeon messages, its callback API to the Dart side and
// its reply helpers. The billing service itself is not rebuilt.
package billing

import engine.BinaryMessenger
import messaging.MessageCodec
import results.ResultCallback

data class PlatformBillingResult(val responseCode: Long, val debugMessage: String)

data class PlatformPurchase(val orderId: String?, val products: List<String>, val purchaseToken: String, val purchaseState: Long)

data class BillingRequestResponse(val billingResult: PlatformBillingResult, val externalTransactionToken: String)

data class PurchaseCancelResponse(val billingResult: PlatformBillingResult, val token: String)

data class PurchasesResponse(val billingResult: PlatformBillingResult, val purchases: List<PlatformPurchase>)

enum class ProductType { INAPP, SUBS }

data class SelectedProduct(val id: String, val offerToken: String?, val productType: ProductType)

data class AlternativeBillingDetails(
    val originalExternalTransactionId: String?,
    val externalTransactionToken: String,
    val productsList: List<SelectedProduct>,
)

class FlutterError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

object CallbackResults {
    @JvmStatic
    fun complete(value: Any?, callback: ResultCallback) = callback.invoke(Result.success(value))
}

/** Pigeon's codec: the details and their products go as maps by field name, the product type by name. */
object BillingCodec : MessageCodec {
    override fun encodeMessage(message: Any?): Any? = when (message) {
        is List<*> -> message.map { encodeMessage(it) }
        is AlternativeBillingDetails -> mapOf(
            "originalExternalTransactionId" to message.originalExternalTransactionId,
            "externalTransactionToken" to message.externalTransactionToken,
            "productsList" to encodeMessage(message.productsList),
        )
        is SelectedProduct -> mapOf("id" to message.id, "offerToken" to message.offerToken, "productType" to message.productType.name)
        else -> message
    }

    @Suppress("UNCHECKED_CAST")
    override fun decodeMessage(message: Any?): Any? = when {
        message is List<*> -> message.map { decodeMessage(it) }
        // A map is recognised here only by its keys: any map holding productsList decodes as
        // details and any holding productType as a product, whereas pigeon's codec writes a type
        // byte ahead of each class.
        message is Map<*, *> && "productsList" in message -> AlternativeBillingDetails(
            message["originalExternalTransactionId"] as String?,
            message["externalTransactionToken"] as String,
            decodeMessage(message["productsList"]) as List<SelectedProduct>,
        )
        message is Map<*, *> && "productType" in message -> SelectedProduct(
            message["id"] as String, message["offerToken"] as String?, ProductType.valueOf(message["productType"] as String),
        )
        else -> message
    }
}

class CallbackApi(val messenger: BinaryMessenger) {
    companion object {
        val codec: Lazy<MessageCodec> = lazy { BillingCodec }
    }
}

class ReplyHandler(val kind: Int, private val callback: (Result<Unit>) -> Unit) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) = callback(result)
}

/** Reads the Dart side's reply: none is a connection error, three items an error, else success. */
class ReplyCallback(val handler: ReplyHandler, val channelName: String, val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {
        if (reply !is List<*>) {
            handler(Result.failure(FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")))
        } else if (reply.size == 3) {
            handler(Result.failure(FlutterError(reply[0] as String, reply[1] as String?, reply[2])))
        } else {
            handler(Result.success(Unit))
        }
    }
}
