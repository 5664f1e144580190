/*
 * Holds one store purchase read from a JSON object with a "subscription" member, and writes it
 * back in the same shape. parseSubscription reads the signature and serviceId, hands the nested
 * "purchase" object to parsePurchase to fill the purchase fields, and keeps that object's encoded
 * text in originalJson. writeJson copies that kept text back unchanged, and only rebuilds a small
 * purchase object from the fields when no text was kept. orderId and sku are lateinit, so they
 * must be set by a parse before equals, toString or writeJson's rebuild branch reads them.
 */
package billing

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Purchase {
    private var originalJson: String? = null
    private var signature: String? = null
    var serviceId: String? = null
        private set

    lateinit var orderId: String
    lateinit var sku: String
    private var packageName: String? = null
    private var purchaseState = -1
    private var token: String? = null
    var purchaseId: String? = null
        private set

    private var autoRenewing = true

    private fun parsePurchase(parentElement: JsonElement) {
        // checkNotNull throws IllegalStateException when "orderId" or "productId" is missing;
        // orderId is already assigned if only "productId" is missing.
        orderId = checkNotNull(JsonUtils.getString(parentElement, "orderId"))
        sku = checkNotNull(JsonUtils.getString(parentElement, "productId"))
        packageName = JsonUtils.getString(parentElement, "packageName")
        // A missing state becomes -1, and a missing "autoRenewing" becomes false, although the
        // field starts out true.
        purchaseState = JsonUtils.getIntOr(parentElement, "purchaseState", -1)
        // Either key name is accepted, and "token" wins when both are present.
        token = JsonUtils.getString(parentElement, "token") ?: JsonUtils.getString(parentElement, "purchaseToken")
        purchaseId = JsonUtils.getString(parentElement, "purchaseId")
        autoRenewing = JsonUtils.getBooleanOr(parentElement, "autoRenewing", false)
    }

    fun parseSubscription(rootJson: JsonObject) {
        val parent = JsonUtils.getObject(rootJson, "subscription")
        signature = JsonUtils.getString(parent, "signature")
        serviceId = JsonUtils.getString(parent, "serviceId")

        val purchase = JsonUtils.getObject(parent, "purchase")
        // Without a "purchase" object, the purchase fields keep their previous values.
        purchase?.let { parsePurchase(it) }
        originalJson = JsonUtils.encodeOrNull(purchase)
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is Purchase) return false
        // Only these six purchase fields count; signature, serviceId, packageName and the raw text
        // are ignored.
        return sku == o.sku && orderId == o.orderId && purchaseId == o.purchaseId && purchaseState == o.purchaseState && autoRenewing == o.autoRenewing && token == o.token
    }

    override fun hashCode(): Int {
        // Hashes the kept raw text; Kotlin's nullable hashCode gives 0 when no text was kept.
        return originalJson.hashCode()
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val subscription = JsonUtils.putNewObject(parent, "subscription")
        JsonUtils.putString(subscription, "signature", signature)
        JsonUtils.putString(subscription, "serviceId", serviceId)
        val json = originalJson
        if (json != null) {
            subscription["purchase"] = JsonUtils.parseElement(json)
        } else {
            val purchase = JsonUtils.putNewObject(subscription, "purchase")
            JsonUtils.putString(purchase, "orderId", orderId)
            JsonUtils.putString(purchase, "productId", sku)
            JsonUtils.putString(purchase, "purchaseId", purchaseId)
            JsonUtils.putInt(purchase, "purchaseState", purchaseState)
        }
    }

    override fun toString(): String {
        var result = "Purchase. sku=$sku, purchaseState=$purchaseState"
        if (originalJson != null) {
            result += ", json: $originalJson"
        }
        return result
    }
}
