/*
 * Holds the price data for one product, built only through fromJson. fromJson logs a warning and
 * returns null when sku, price or priceCurrencyCode is missing or priceAmountMicros is missing or
 * zero. The introductory price fields are optional.
 */
package billing

import app.analytics.Logger
import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject

class SkuDetails {
    var sku = ""

    var price = ""

    var priceCurrencyCode = ""

    var priceAmountMicros = 0L

    var introductoryPrice: String? = null
    var introductoryPriceAmountMicros = 0L

    companion object {
        fun fromJson(json: JsonObject): SkuDetails? {
            val result = SkuDetails()
            (JsonUtils.getString(json, "sku") ?: run {
                Logger.warn("sku missing")
                return null
            }).also { result.sku = it }

            (JsonUtils.getString(json, "price") ?: run {
                Logger.warn("price missing")
                return null
            }).also { result.price = it }

            // A zero amount is handled like a missing one, so an explicit 0 is rejected too.
            result.priceAmountMicros = JsonUtils.getLongOr(json, "priceAmountMicros", 0L)
            if (result.priceAmountMicros == 0L) {
                Logger.warn("priceAmountMicros missing")
                return null
            }

            (JsonUtils.getString(json, "priceCurrencyCode") ?: run {
                Logger.warn("priceCurrencyCode missing")
                return null
            }).also { result.priceCurrencyCode = it }

            // These stay null and 0 when absent and never cause a rejection.
            result.introductoryPrice = JsonUtils.getString(json, "introductoryPrice")
            result.introductoryPriceAmountMicros = JsonUtils.getLongOr(json, "introductoryPriceAmountMicros", 0L)

            return result
        }
    }
}
