/*
 * Holds advertising state and picks the ad providers and ad unit IDs used for each network.
 * composeAdProviderQueue chooses providers from the cached location info of the current location,
 * the locale and the toUseRussianNetwork flag, which initToUseRussianNetwork derives from the
 * store config, license manager and remote config. resolveUnitId translates an AdMob block ID into
 * the ID of a given network, through mapYandexBlockId for "yandex" and through the
 * networkToUnitMap tables for other networks. When IS_TESTING is on, it first swaps the block ID
 * for its test ID.
 */
package yo.lib.mp.model

import ads.AdIdProvider
import ads.ConsentController
import app.locale.LocaleManager
import app.location2.LocationCache
import app.analytics.Logger
import app.model.StoreConfig
import app.model.StoreType
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess

class YoAdvertising {
    /**
     * These must be assigned from outside before first read, or reading them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nativeSplashOwner: NativeSplashAdOwner
    lateinit var rewardedVideoOwner: RewardedVideoOwner
    lateinit var interstitialOwner: InterstitialOwner

    /**
     * Stays null until assigned; requestConsentController throws IllegalStateException while it is
     * still null.
     */
    var consentController: ConsentController? = null

    /**
     * Written only by initToUseRussianNetwork; composeAdProviderQueue reads the flag through
     * YoModel.ad rather than through this instance.
     */
    var toUseRussianNetwork = false
        private set

    var yandexAdvertising: AdIdProvider? = null
    var myTargetAdvertising: AdIdProvider? = null

    /**
     * Computed once on first access and then cached; yandexAdvertising must be set by then, or
     * checkNotNull throws, and the array always holds exactly that one provider.
     */
    val ruProviders: Array<AdIdProvider> by lazy {
        YoModel.remoteConfig.getString("ru_ad_providers")
        arrayOf(checkNotNull(yandexAdvertising))
    }

    /**
     * Defines a queue of ad providers to be queried for ads.
     */
    @Suppress("UseExpressionBody")
    fun composeAdProviderQueue(): Array<AdIdProvider> {
        val locationInfo = LocationCache.getLocationInfo(YoModel.locationManager.currentLocation)
        val languageCode = LocaleManager.toLanguageCode(LocaleManager.localeName)
        val ruProviders = this.ruProviders
        // With no location info, only the primary advertising is queried, before any of the
        // country or language checks below.
        if (locationInfo.isEmpty) {
            return arrayOf(checkNotNull(YoAdvertisingAccess.primaryAdvertising))
        }
        when {
            // An empty ruProviders array is recorded as an exception, and the single provider from
            // getAdvertising is used in its place.
            YoModel.ad.toUseRussianNetwork -> {
                if (ruProviders.isEmpty()) {
                    Logger.recordException(IllegalStateException("ruProviders is empty"))
                    return arrayOf(checkNotNull(YoAdvertisingAccess.getAdvertising()))
                }
                return ruProviders
            }

            // A known country, a Belarus account estimation or a "ru" language code each yield the
            // single provider from getAdvertising.
            locationInfo.isKnownCountry || YoModel.licenseManager.isBelarusAccountEstimation || languageCode == "ru" -> {
                return arrayOf(checkNotNull(YoAdvertisingAccess.getAdvertising()))
            }
            else -> {
                return arrayOf(checkNotNull(YoAdvertisingAccess.getAdvertising()))
            }
        }
    }

    /**
     * Fixed at true, so this getter never blocks an ad request.
     */
    val canRequestAds: Boolean
        get() {
            return true
        }

    val personizedAdsAllowed: Boolean
        get() {
            return true
        }

    fun requestConsentController(): ConsentController {
        return checkNotNull(consentController)
    }

    /**
     * Should run after the user origin is detected; if it runs earlier, the exception is only
     * recorded and the flag is still computed.
     */
    fun initToUseRussianNetwork() {
        if (!YoModel.licenseManager.wasUserOriginDetected) {
            Logger.recordException(IllegalStateException("user origin is not detected yet"))
        }
        // Because && binds tighter than ||, an alternative store alone gives true; otherwise all
        // three must hold: a store other than Huawei, a Russia account estimation and the "ru_ads"
        // remote flag.
        toUseRussianNetwork = StoreConfig.isAlternative()
                || StoreConfig.storeType != StoreType.HUAWEI
                && YoModel.licenseManager.isRussiaAccountEstimation
                && YoModel.remoteConfig.getBoolean("ru_ads")
    }


    /**
     * Maps AdMob block IDs to Yandex block IDs.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        // Real IDs read their Yandex ID from remote config, and requireString governs a missing
        // key; the search and interstitial IDs and any unlisted ID give null.
        when (admobBlockId) {
            ADMOB_BANNER_ID -> return YoModel.remoteConfig.requireString("yandex_banner_id")
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID -> return YoModel.remoteConfig.requireString("yandex_rewarded_video_id")
            ADMOB_NATIVE_LOCATION_SEARCH_ID -> return null
            ADMOB_BANNER_RADAR_ID -> return YoModel.remoteConfig.requireString("yandex_banner_radar_id")
            ADMOB_EXIT_NATIVE_ID -> return YoModel.remoteConfig.requireString("yandex_native_popup_id")
            ADMOB_INTERSTITIAL_ID -> return null
            // demo IDs for testing
            ADMOB_TEST_BANNER_ID -> return "demo-banner-yandex"
            ADMOB_TEST_REWARDED_ID -> return "demo-rewarded-yandex"
            ADMOB_TEST_NATIVE_ID -> return "demo-native-content-yandex"
        }
        return null
    }

    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        // In testing, the block ID becomes its test ID first, so ADMOB_BANNER_ID becomes
        // ADMOB_TEST_BANNER_ID and then "demo-banner-yandex"; a null result falls through to the
        // real mapping, which throws IllegalStateException if it also gives null.
        if (networkId == "yandex") {
            if (IS_TESTING) {
                val yandexDemoId = admobUnitIdToTestIdMap[admobBlockId]
                yandexDemoId ?: error("Required value was null.")
                mapYandexBlockId(yandexDemoId)?.let { return it }
            }
            return mapYandexBlockId(admobBlockId) ?: error("Required value was null.")
        }
        // This is null for any network name other than "huawei" or "myTarget".
        val unitId2UnitIdMap = networkToUnitMap[networkId]
        // In testing, every block ID must have a test ID or this throws. An unknown network gets
        // the test ID itself, and for "huawei" ADMOB_BANNER_ID resolves to ADMOB_TEST_BANNER_ID
        // and then HUAWEI_TEST_BANNER_ID; a test ID missing from the table falls through to the
        // real lookup.
        if (IS_TESTING) {
            val testUnit = admobUnitIdToTestIdMap[admobBlockId]
            testUnit ?: error("Required value was null.")

            unitId2UnitIdMap ?: return testUnit

            if (networkId == "yandex") {
                val yandexDemoId = mapYandexBlockId(testUnit)
                if (yandexDemoId != null) return yandexDemoId
            }
            val unitId = unitId2UnitIdMap[testUnit]
            unitId?.let { return it }
        }

        // An unknown network returns the AdMob block ID unchanged.
        unitId2UnitIdMap ?: return admobBlockId

        // A known network without an entry throws, for example "myTarget" with
        // ADMOB_INTERSTITIAL_ID, which its table lacks.
        val id = unitId2UnitIdMap[admobBlockId] ?: error(
            "Unit not found, admobBannerId=$admobBlockId, networkId=$networkId"
        )
        return id
    }

    companion object {
        @JvmField
        val IS_TESTING = false

        const val ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID"

        // non-test
        const val ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"
        const val ADMOB_BANNER_RADAR_ID = "YOUR_ADMOB_BANNER_RADAR_ID"
        const val ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID = "YOUR_ADMOB_POST_SPLASH_INTERSTITIAL_ID"
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_ADMOB_LANDSCAPE_REWARDED_VIDEO_ID"
        const val ADMOB_EXIT_NATIVE_ID = "YOUR_ADMOB_EXIT_NATIVE_ID"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "YOUR_ADMOB_NATIVE_LOCATION_SEARCH_ID"
        const val ADMOB_APP_OPEN_ID = "YOUR_ADMOB_APP_OPEN_ID"

        // test
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"

        // AdMob Unit ID to Test Unit ID
        val admobUnitIdToTestIdMap = mapOf(
            ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_APP_OPEN_ID to ADMOB_TEST_APP_OPEN_ID,
            ADMOB_POST_SPLASH_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,
            ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
            ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID,
        )

        const val HUAWEI_BANNER_ID = "YOUR_HUAWEI_BANNER_ID"
        const val HUAWEI_INTERSTITIAL_ID = "YOUR_HUAWEI_INTERSTITIAL_ID"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID"
        const val HUAWEI_EXIT_NATIVE_ID = "YOUR_HUAWEI_EXIT_NATIVE_ID"

        // test
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"

        /**
         * These slot IDs are Ints, and networkToUnitMap turns them into strings with toString.
         */
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 491112
        const val MY_TARGET_NATIVE_SLOT_ID_2 = 492817
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = MY_TARGET_NATIVE_SLOT_ID_2
        const val MY_TARGET_BANNER_SLOT_ID_2 = 491112

        const val MY_TARGET_BANNER_SLOT_ID_1 = 380512
        const val MY_TARGET_BANNER_SLOT_ID = MY_TARGET_BANNER_SLOT_ID_1
        const val MY_TARGET_NATIVE_SLOT_ID_1 = 389931
        const val MY_TARGET_NATIVE_SLOT_ID = MY_TARGET_NATIVE_SLOT_ID_1
        const val MY_TARGET_REWARDED_SLOT_ID = 389934

        // test
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557

        /**
         * Keyed first by network name, then by an AdMob ID, real or test, and gives that network's
         * ID. The huawei table lacks the native location search, app open and post-splash entries,
         * and the myTarget table lacks both interstitials and app open.
         */
        private val networkToUnitMap = mapOf(
            "huawei" to mapOf(
                ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,
                ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID,
            ),
            "myTarget" to mapOf(
                ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID_1.toString(),
                ADMOB_BANNER_RADAR_ID to MY_TARGET_RADAR_BANNER_SLOT_ID.toString(),
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID.toString(),
                ADMOB_NATIVE_LOCATION_SEARCH_ID to MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString(),
                ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString(),
            )
        )
    }
}
