/*
 * Holds the billing state shared through YoModel: the current purchase, temporary unlock,
 * license-key coupon and pending-change flag. It derives the monthly, yearly and lifetime SKUs
 * from remote config, store, debug mode and the license manager's discount. The purchase, coupon
 * and unlock setters ignore no-op writes, then mark the model invalid, call apply() to push
 * options and emit onSubscriptionChange. readJson and writeJson persist this state under fixed
 * keys, and writeJson also lets the attached billing service add its entries. Companion helpers
 * recognise license-key coupons and the dummy purchase id.
 */
package yo.lib.mp.model.billing

import debug.DebugFlags

import app.model.StoreConfig
import app.model.StoreType

import kotlin.text.Regex
import kotlin.text.RegexOption

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import app.json.JsonUtils

import app.analytics.Logger

import rs.core.event.ActionSignal

import billing.BillingServiceIds
import billing.Purchase
import billing.SkuDetails

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions

class BillingModel {
    /**
     * readJson writes this directly, so loading neither emits signals nor applies options.
     */
    private var _purchase: Purchase? = null
    var onSubscriptionChange = ActionSignal()
    private var _isTemporaryUnlocked = false
    private var _licenseKeyCoupon: String? = null
    private var storedSkuDetailsList: List<SkuDetails> = emptyList()
    @JvmField
    var werePurchasesUpdated = false

    /**
     * Raised by the setters when a change arrives, restored from json, and cleared only by
     * applyPendingSubscriptionChange.
     */
    @get:JvmName("isSubscriptionChangePending")
    var isSubscriptionChangePending = false
        private set

    var isUnlimitedSubscribed = false
    var selectedServiceId: String? = null

    var coupon: String? = null
    var hasUserTriedIntroductorySubscription = false
    private var isInvalid = false

    /**
     * A real purchase takes precedence: with one present this is false even while the unlock is
     * on.
     */
    fun isTemporaryUnlimitedUser(): Boolean {
        return _isTemporaryUnlocked && _purchase == null
    }

    /**
     * Unlike collectProductIds, an empty remote value is returned as is; only null falls back to
     * UNLIMITED_MONTHLY.
     */
    val monthlySku: String
        get() {
            val o = YoModel
            var skuId = o.remoteConfig.getString("month_sku")
            if (skuId == null) skuId = BillingModel.UNLIMITED_MONTHLY
            return skuId
        }
    /**
     * Priority is the Huawei promo coupon first, then any nonzero license-manager discount, then
     * year_sku with debug overrides, falling back to UNLIMITED_YEARLY. Example: discountPercent 40
     * and yearDiscountId null give YEARLY_40_OFF whatever year_sku holds. With the coupon, debug
     * builds get YEARLY_40_OFF instead of the Huawei id.
     */
    val yearlySku: String
        get() {
            val skipDiscount = coupon == HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON
            if (skipDiscount) {
                return if (DebugFlags.isDebug) YEARLY_40_OFF else HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
            }
            val o = YoModel
            var skuId = o.remoteConfig.getString("year_sku")
            if (StoreConfig.store == StoreType.RUSTORE && DebugFlags.isDebug) {
                skuId = TEST_DAY_SUBSCRIPTION_ID
            }
            if (StoreConfig.store == StoreType.APPBAZAR && DebugFlags.isDebug) {
                skuId = "test_day_16"
            }
            if (skuId == null) skuId = UNLIMITED_YEARLY
            val discount = o.licenseManager.discountPercent
            val discountSkuId = o.licenseManager.yearDiscountId ?: YEARLY_40_OFF
            return if (discount != 0) discountSkuId else skuId
        }

    /**
     * Only a move between null and non-null, or to a different sku, counts as a change; a same-sku
     * purchase with other data is ignored. The license manager's billing model gets its temporary
     * unlock before that check, so even a repeated purchase can set it.
     */
    var purchase: Purchase?
        get() = _purchase
        set(purchase) {
            val o = YoModel
            if (o.licenseManager.isTemporaryUnlimitedRu && purchase != null) {
                checkNotNull(o.licenseManager.billingModel).isTemporaryUnlocked = true
            }
            if (_purchase == null && purchase == null) return
            if (purchase != null && _purchase != null && _purchase!!.sku == purchase.sku) return
            _purchase = purchase
            invalidate()
            apply()
            updateUnlimitedSubscribed()
            // The pending flag is set before emit, so listeners already see it.
            isSubscriptionChangePending = true
            onSubscriptionChange.emit()
        }

    var licenseKeyCoupon: String?
        get() = _licenseKeyCoupon
        set(v) {
            if (_licenseKeyCoupon == v) return
            _licenseKeyCoupon = v
            // Only a non-null coupon marks a change pending; clearing the coupon still applies
            // options and notifies.
            if (v != null) isSubscriptionChangePending = true
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.emit()
        }

    var isTemporaryUnlocked: Boolean
        get() = _isTemporaryUnlocked
        set(isTemporaryAllowedRu) {
            if (_isTemporaryUnlocked == isTemporaryAllowedRu) return
            _isTemporaryUnlocked = isTemporaryAllowedRu
            if (isTemporaryAllowedRu) isSubscriptionChangePending = true
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.emit()
        }

    /**
     * Throws IllegalStateException unless a change is pending, then re-applies the options.
     */
    fun applyPendingSubscriptionChange() {
        check(isSubscriptionChangePending) { "isSubscriptionChangePending is false" }
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    /**
     * Reads the attached service's list, so this throws when no service is attached.
     */
    fun getSkuDetailsList(): List<SkuDetails> {
        val controller = YoModel.billingController
        return controller.service.skuDetailsList
    }

    val lifetimeSku: String
        get() {
            return if (DebugFlags.isDebug) "test_inapp_38" else UNLIMITED_LIFETIME
        }

    /**
     * isUnlimitedSubscribed just tracks whether a purchase exists; the license manager is
     * refreshed only when that value flips.
     */
    private fun updateUnlimitedSubscribed() {
        var newIsUnlimitedActive = false
        if (_purchase != null) newIsUnlimitedActive = true
        if (isUnlimitedSubscribed == newIsUnlimitedActive) return
        isUnlimitedSubscribed = newIsUnlimitedActive
        YoModel.licenseManager.updateUnlimited()
    }

    private fun invalidate() {
        isInvalid = true
    }

    /**
     * Acts only after invalidate() has been called, then invalidates BillingOptions and applies
     * the global options.
     */
    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.apply()
    }

    /**
     * Missing keys give false or null defaults. A stored coupon is restored only if it matches the
     * license key pattern. Outside RuStore and AppBazar, a purchase of Play, Huawei or an unnamed
     * service without a signature is reported and the method returns early. The purchase and
     * product list then keep their earlier values.
     */
    fun readJson(o: JsonObject?) {
        isSubscriptionChangePending = JsonUtils.getBooleanOr(o, "changePending", false)
        _isTemporaryUnlocked = JsonUtils.getBooleanOr(o, "unlockedForPeople", false)
        val licenseKeyCoupon = JsonUtils.getString(o, "licenseKeyCoupon")
        if (isLicenseKeyCoupon(licenseKeyCoupon)) {
            _licenseKeyCoupon = licenseKeyCoupon
        }
        hasUserTriedIntroductorySubscription = JsonUtils.getBooleanOr(o, "hasUserTriedIntroductorySubscription", false)
        selectedServiceId = JsonUtils.getString(o, "selectedServiceId")

        //read purchase
        val json = JsonUtils.getObject(o, "subscription")
        val serviceId = JsonUtils.getString(json, "serviceId")
        val pJson = JsonUtils.getObject(json, "purchase")
        if (pJson != null) {
            if (StoreConfig.store != StoreType.RUSTORE && StoreConfig.store != StoreType.APPBAZAR) {
                if (serviceId == null
                    || serviceId == BillingServiceIds.playServiceId()
                    || serviceId == BillingServiceIds.huaweiServiceId()
                ) {
                    val signature = JsonUtils.getString(json, "signature")
                    if (signature == null) {
                        Logger.reportException(IllegalStateException("Purchase signature is null"))
                        return
                    }
                }
            }
        }
        // Cleared first, so a missing or dummy purchase leaves none; isUnlimitedSubscribed is then
        // set directly to match.
        this._purchase = null
        if (pJson != null) {
            val purchase = Purchase()
            purchase.parseSubscription(checkNotNull(o))
            if (!isDummyPurchase(purchase.purchaseId)) {
                this._purchase = purchase
            }
        }
        this.isUnlimitedSubscribed = this.purchase != null
        val skuDetailsJson = JsonUtils.getArray(o, "products")
        val list = mutableListOf<SkuDetails>()
        if (skuDetailsJson != null) {
            for (element in skuDetailsJson) {
                // Entries that fromJson returns null for are skipped; a non-object element fails
                // the cast and throws.
                val skuDetails = SkuDetails.fromJson(element as JsonObject) ?: continue
                list.add(skuDetails)
            }
        }
        storedSkuDetailsList = list
    }

    /**
     * Uses the same keys readJson reads; the purchase and the attached service add their own
     * entries to the same map, and the service adds nothing when none is attached.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "changePending", isSubscriptionChangePending)
        JsonUtils.putBoolean(parent, "unlockedForPeople", _isTemporaryUnlocked)
        JsonUtils.putString(parent, "licenseKeyCoupon", _licenseKeyCoupon)
        JsonUtils.putBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        JsonUtils.putString(parent, "selectedServiceId", selectedServiceId)
        purchase?.writeJson(parent)
        val billingController = YoModel.billingController
        if (billingController.isServiceAttached) {
            billingController.service.writeJson(parent)
        }
    }

    companion object {
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"
        const val UNLIMITED_MONTHLY = "unlimited_monthly"
        const val UNLIMITED_YEARLY = "unlimited_yearly"
        const val YEARLY_40_OFF = "yearly_40_off"

        /**
         * Used for RuStore only
         */
        const val TEST_DAY_SUBSCRIPTION_ID = "test_day_2"
        /**
         * Five hyphen-separated groups of four hex digits, case-insensitive, with whitespace
         * allowed at either end; matches() requires the whole string to fit. Example: "
         * ab12-0000-ffff-1234-9a9a " is accepted.
         */
        private val LICENSE_KEY_REGEXP = Regex("\\s*[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}\\s*", RegexOption.IGNORE_CASE)

        /**
         * Id of a dummy purchase that is ignored when read from json.
         */
        const val PAR_DUMMY_RUSTORE_PURCHASE_ID = "c40c5697-12f5-434a-9fbb-04d875a63e92"

        /**
         * Coupon that switches the yearly SKU to the 40% off one.
         */
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"
        /**
         * A plain equality test, so null gives false.
         */
        fun isDummyPurchase(id: String?): Boolean {
            return id == PAR_DUMMY_RUSTORE_PURCHASE_ID
        }

        fun isLicenseKeyCoupon(coupon: String?): Boolean {
            if (coupon == null) return false
            return coupon.matches(LICENSE_KEY_REGEXP)
        }
    }
}
