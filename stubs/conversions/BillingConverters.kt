// Stand-in for the in-app-purchase plugin's converters from billing-client results to its messages.
package conversions

import billing.PlatformBillingResult
import billing.PlatformPurchase
import purchases.BillingResponse
import purchases.Purchase

object BillingConverters {
    @JvmStatic
    fun fromBillingResult(result: BillingResponse) = PlatformBillingResult(result.responseCode.toLong(), result.debugMessage)

    @JvmStatic
    fun fromPurchaseList(list: List<*>): List<PlatformPurchase> = list.map {
        val purchase = it as Purchase
        // Copies four fields, unlike the plugin's converter, which copies many more.
        PlatformPurchase(purchase.orderId, purchase.products, purchase.purchaseToken, purchase.purchaseState.toLong())
    }
}
