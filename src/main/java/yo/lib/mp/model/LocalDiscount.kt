/*
 * Keeps one locally granted discount, made of a discount id and an expiration instant, that is
 * active only while the expiration is set and still in the future. It persists as the JSON object
 * "localDiscount", and valuePercent maps the id to a percentage, throwing for unknown ids.
 */
package yo.lib.mp.model

import base.threadChecker
import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import app.time.TimeUtils

/**
 * Implements a discount with unique id and expiration time.
 */
class LocalDiscount {
    lateinit var yearDiscountId: String
    var expirationGmt: Long = 0

    fun initWithDurationDays(count: Long) {
        val timeZone = TimeUtils.timeZoneOffset
        val today = TimeUtils.startOfDay(TimeUtils.todayKey())
        // The discount expires count + 1 days after the start of today. For example, count 3 begun
        // on day D ends at the start of D+4; count 0 ends at the start of tomorrow.
        val expirationKey = today + (count + 1) * 86400000L
        expirationGmt = TimeUtils.toGmt(expirationKey, timeZone)
    }

    val isActive: Boolean
        get() = !TimeUtils.isUnset(expirationGmt) && expirationGmt > TimeUtils.now()

    val valuePercent: Int
        get() {
            val result = findDiscountPercent(yearDiscountId)
            if (0 == result) throw IllegalStateException("Unexpected id=$yearDiscountId")
            return result
        }

    fun readJson(json: JsonElement?) {
        // Without a "localDiscount" object the fields keep their values; with one, a missing "id"
        // makes checkNotNull throw.
        val discountJson = JsonUtils.getByPath(json, "localDiscount") ?: return
        yearDiscountId = checkNotNull(JsonUtils.getString(discountJson, "id"))
        expirationGmt = TimeUtils.parseGmt(JsonUtils.getString(discountJson, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        threadChecker.check()
        // An unset expiration writes nothing, which also avoids reading the lateinit
        // yearDiscountId before it is assigned.
        if (TimeUtils.isUnset(expirationGmt)) return Unit
        val json = JsonUtils.putNewObject(parent, "localDiscount")
        JsonUtils.putString(json, "id", yearDiscountId)
        JsonUtils.putString(json, "expirationGmt", TimeUtils.formatGmt(expirationGmt))
    }

    companion object {
        fun isDiscountKnown(id: String?) = findDiscountPercent(id) != 0

        /**
         * Only "yearly_40_off" maps to 40; null or any other id gives 0, which isDiscountKnown
         * treats as unknown.
         */
        fun findDiscountPercent(id: String?): Int {
            if ("yearly_40_off" == id) return 40
            return 0
        }
    }
}
