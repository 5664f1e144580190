/*
 * Holds the app's license state: whether it is unlimited, trial timing, discount and sale flags,
 * and an estimate of the user's country that steers which store billing is offered. start() links
 * billing subscription changes and the edition signal to updateUnlimited, and the location
 * manager's geo event to updateUserOrigin. updateUnlimited emits onChange only when the unlimited
 * state flips. readJson and writeJson persist trialStartGmt and the local discount together. If
 * the edition is not UNLIMITED, billingModel must be assigned before start(), since
 * updateUnlimited requires it.
 */
package yo.lib.mp.model

import debug.DebugFlags
import base.threadChecker
import app.edition.AppEdition
import app.model.StoreConfig
import app.model.StoreType
import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import app.locale.LocaleManager
import app.location2.LocationCache
import app.location2.LocationManagerDelta
import rs.core.event.ActionSignal
import rs.core.event.DeltaEvent
import app.time.TimeUtils
import yo.lib.mp.model.billing.BillingModel

class LicenseManager {
    @JvmField
    var billingModel: BillingModel? = null
    /**
     * Written only by updateUnlimited; isFree and isNoAdsPurchased are derived from it.
     */
    var isUnlimited = false

    var wasUserOriginDetected = false

    var isRussiaAccountEstimation = false

    var isBelarusAccountEstimation = false

    /**
     * Starts at 0 and discardTrial sets -1. Whether either value counts as unset is decided by
     * TimeUtils.isUnset, which gates findTrialAgeDays.
     */
    var trialStartGmt = 0L
    @JvmField
    var onChange = ActionSignal()
    var onUserOriginChange = ActionSignal()

    val localDiscount = LocalDiscount()

    /**
     * Checks capability 4 of the home location for the day of its last update.
     */
    fun allNativeLandscapesAllowed(): Boolean {
        val info = LocationCache.getOrCreate(YoModel.locationManager.homeLocationId)
        val dayIndex = TimeUtils.toDayIndex(info.lastUpdate)
        return info.isAllowedOn(dayIndex, 4)
    }

    fun afterOptionsLoaded() {
        updateUserOrigin()
    }

    /**
     * An active local discount overrides the remote-config percentage.
     */
    val discountPercent: Int
        get() {
            val model = YoModel
            val localDiscount = model.licenseManager.localDiscount
            return if (localDiscount.isActive) {
                localDiscount.valuePercent
            } else model.remoteConfig.discountPercent
        }

    /**
     * Returns -1 when no trial start is recorded; isTrial treats a negative age as no trial.
     */
    private fun findTrialAgeDays(): Long {
        if (TimeUtils.isUnset(trialStartGmt)) return -1
        return TimeUtils.daysBetween(TimeUtils.now(), trialStartGmt)
    }

    val isFree: Boolean
        get() = !isUnlimited

    val isNoAdsPurchased: Boolean
        get() = isUnlimited

    val discountSaleFeatureId: String?
        get() {
            if (!isSaleMode) return null
            val todayKey = TimeUtils.todayKey()
            // Builds the id from today's year and month, so the id changes each calendar month
            // while sale mode stays on.
            return "discountSale_" + TimeUtils.yearOf(todayKey) + "/" + TimeUtils.monthOf(todayKey)
        }

    val yearDiscountId: String
        get() {
            if (localDiscount.isActive) {
                return localDiscount.yearDiscountId
            }
            return YoModel.remoteConfig.getString("sale_year_sku")
        }

    val isPlayBillingBlockedEstimation: Boolean
        get() = StoreConfig.storeType == StoreType.PLAY_STORE && (isRussiaAccountEstimation || isBelarusAccountEstimation)

    /**
     * True only in the Play store build: either billing looks blocked or the locale is Russian or
     * Belarusian, and the locale is not Ukrainian and isRustoreInstalled is set.
     */
    val toCheckRustorePurchasesInPlay: Boolean
        get() = StoreConfig.storeType == StoreType.PLAY_STORE && (isPlayBillingBlockedEstimation || LocaleManager.isRussian() || LocaleManager.isBelarusian()) && !LocaleManager.isUkrainian() && StoreConfig.isRustoreInstalled

    /**
     * toCheckRustorePurchasesInPlay already requires the Play store, so this has the same value.
     */
    val toOfferRustoreBillingInPlay: Boolean
        get() = StoreConfig.storeType == StoreType.PLAY_STORE && toCheckRustorePurchasesInPlay

    val isSaleMode: Boolean
        get() {
            if (discountPercent <= 0) return false

            val billingController = YoModel.billingController
            // The && chain is evaluated as one group, then || forceSaleMode. The early return
            // above still applies first, so forceSaleMode only matters when discountPercent is
            // positive.
            return billingController != null && billingController.isDiscountStillGranted() && !isTemporaryUnlimitedRu && StoreConfig.isBillingAvailable || DebugFlags.forceSaleMode
        }

    val isSubscriptionPowered: Boolean
        get() {
            return StoreConfig.edition == AppEdition.FREE && (StoreConfig.storeType == StoreType.PLAY_STORE || StoreConfig.storeType == StoreType.BETA
                    || StoreConfig.storeType == StoreType.HUAWEI || StoreConfig.isRustoreSupported
                    || StoreConfig.storeType == StoreType.APPBAZAR)
        }

    val isTemporaryUnlimitedUnableToPayRu: Boolean
        get() = isTemporaryUnlimitedRu && (!StoreConfig.isRustoreInstalled)

    val isTemporaryUnlimitedRu: Boolean
        get() = isPlayBillingBlockedEstimation && YoModel.remoteConfig.canUnlockForRu

    /**
     * The trial lasts while age is between 0 and TRIAL_DAYS inclusive. At age 7, 7 - 7 = 0 keeps
     * it active; at age 8 it ends.
     */
    val isTrial: Boolean
        get() {
            val trialAgeDays = findTrialAgeDays()
            return trialAgeDays >= 0 && TRIAL_DAYS - trialAgeDays >= 0
        }

    val limitedDaysCount: Int
        get() = -1

    fun discardTrial() {
        trialStartGmt = -1
    }

    /**
     * Restarts the trial from now.
     */
    fun resetTrialStart() {
        trialStartGmt = TimeUtils.now()
        onChange.emit()
    }

    /**
     * The edition argument is not used; updateUnlimited reads StoreConfig.edition itself.
     */
    internal fun onEditionChange(edition: AppEdition) {
        updateUnlimited()
    }

    internal fun onLocationManagerChange(event: DeltaEvent) {
        val delta = event.delta as LocationManagerDelta
        if (delta.isHomeChanged || delta.isSelectionChanged) {
            updateUserOrigin()
        }
    }

    fun readJson(json: JsonElement?) {
        localDiscount.readJson(json)
        trialStartGmt = TimeUtils.parseGmt(JsonUtils.getString(json, "trialStartGmt"))
    }

    fun start() {
        // The subscription listener is deferred, so the immediate updateUnlimited call below sets
        // the first value.
        billingModel?.onSubscriptionChange?.addActionDeferred { updateUnlimited() }
        updateUnlimited()
        StoreConfig.editionSignal.connectFunction { onEditionChange(it as AppEdition) }
        StoreConfig.locationManager.geoEvent.connectFunction { onLocationManagerChange(it as DeltaEvent) }
    }

    fun updateUnlimited() {
        val edition = StoreConfig.edition
        var unlimited = edition === AppEdition.UNLIMITED
        if (!unlimited) {
            val model = checkNotNull(billingModel)
            // Any of an unlimited subscription, a temporary unlock or a license key coupon grants
            // unlimited.
            unlimited = model.isUnlimitedSubscribed || model.isTemporaryUnlocked || model.licenseKeyCoupon != null
        }
        val isUnlimitedChanged = isUnlimited != unlimited
        if (!isUnlimitedChanged) return
        isUnlimited = unlimited
        change()
    }

    /**
     * The locale alone sets a first estimate and marks origin detected. Without geo and without a
     * fixed home it returns there, without emitting onUserOriginChange. Otherwise home decides:
     * for example, language "ru" with an auto-detected home outside Russia gives false.
     */
    fun updateUserOrigin() {
        val languageCode = LocaleManager.toLanguageCode(LocaleManager.localeName)
        isRussiaAccountEstimation = languageCode == "ru"
        isBelarusAccountEstimation = languageCode == "be"
        wasUserOriginDetected = true
        val model = YoModel
        if (!model.locationManager.isGeoLocationEnabled && !model.locationManager.hasFixedHome()) return
        val info = LocationCache.getOrCreate(model.locationManager.homeLocationId)
        isRussiaAccountEstimation = info.isHomeInRussia || languageCode == "ru" && !info.isAutoDetected
        isBelarusAccountEstimation = info.isHomeInBelarus || languageCode == "be" && !info.isAutoDetected
        onUserOriginChange.emit()
    }

    fun change() {
        onChange.emit()
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        threadChecker.check()
        localDiscount.writeJson(json)
        JsonUtils.putString(json, "trialStartGmt", TimeUtils.formatGmt(trialStartGmt))
    }

    companion object {
        const val TRIAL_DAYS = 7

        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
    }
}
