/*
 * Holds one billing store's purchases and product details behind abstract connect, tracking,
 * loading and subscription-page calls, and writes the product details out as JSON. Subclasses
 * replace the purchase list only through updatePurchases, which stores a copy and then emits
 * onPurchasesUpdated. Only subclasses can set skuDetailsList.
 */
package billing

import app.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ActionSignal
import rs.core.task.Task2

/**
 * One store's billing: its purchases and product details. A store's service implements the
 * connection, purchase tracking, product loading and the subscription page.
 */
abstract class BillingService(val id: String) {
    val onPurchasesUpdated = ActionSignal()

    var purchases: List<Purchase> = emptyList()
        protected set

    var skuDetailsList: List<SkuDetails> = emptyList()
        protected set

    @set:JvmName("setProductIdsValue")
    protected var productIds: List<String> = emptyList()

    open val isLifetimeSupported: Boolean
        get() = false

    /**
     * Stores a copy, so a later change to the caller's list does not reach this service.
     */
    fun setProductIds(ids: List<String>) {
        productIds = ArrayList(ids)
    }

    /**
     * The copy is stored before the emit, so a listener that reads purchases in its handler
     * already sees the new list.
     */
    protected fun updatePurchases(list: List<Purchase>) {
        purchases = ArrayList(list)
        onPurchasesUpdated.emit()
    }

    abstract fun connect(callback: (hasError: Boolean) -> Unit)

    abstract fun trackPurchases(withPending: Boolean, callback: ((List<Purchase>?, Exception?) -> Unit)? = null)

    abstract fun createLoadProductDetailsTask(isPurchasesRefreshRequested: Boolean): Task2

    abstract fun executeMangeSubscriptionIntent(productId: String, purchase: Purchase)

    abstract fun isDiscountStillGranted(): Boolean

    /**
     * Adds a "products" array to parent with one object for each entry of skuDetailsList, its keys
     * in the order written. An empty list gives an empty array.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val products = skuDetailsList.map { details ->
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(map, "sku", details.sku)
            JsonUtils.putString(map, "price", details.price)
            JsonUtils.putString(map, "priceCurrencyCode", details.priceCurrencyCode)
            JsonUtils.putLong(map, "priceAmountMicros", details.priceAmountMicros)
            JsonUtils.putString(map, "introductoryPrice", details.introductoryPrice)
            JsonUtils.putLong(map, "introductoryPriceAmountMicros", details.introductoryPriceAmountMicros)
            JsonObject(map)
        }
        JsonUtils.putArray(parent, "products", JsonArray(products))
    }
}
