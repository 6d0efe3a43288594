// Stand-in for the billing client's results: a billing result, a purchase, a product the user chose,
// and the details of the user's choice (its JSON and its products).
package purchases

import org.json.JSONObject

data class BillingResponse(val responseCode: Int, val debugMessage: String)

data class Purchase(val orderId: String?, val products: List<String>, val purchaseToken: String, val purchaseState: Int)

data class ProductEntry(val productId: String, val offerToken: String?, val productType: String)

class UserChoiceDetails(@JvmField val originalJson: JSONObject, @JvmField val products: List<ProductEntry>)
