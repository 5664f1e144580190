/*
 * Holds one process-wide store configuration: the StoreType the build targets, the current
 * edition, and the choice of servers. It answers feature questions by combining the store with
 * DeviceInfo. Most public queries are thin aliases over a few base checks: isSberStore,
 * isRestrictedStore, hasStorePayments, isBannerAllowed and the private isTvStore. Changing one
 * base check therefore changes every alias built on it. start runs first-launch setup, then starts
 * the location manager and clears pending AppSettings. updateServerConfig, also reached through
 * refresh, writes the client, build and server choices into ServerConfig, which getServerSetting
 * later reads back.
 */
package app.model

import app.analytics.Analytics2
import app.core.UnitSystemManager
import app.locale.LocaleManager
import yo.core.location.LocationManager as LocationManager2
import app.weather2.AppSettings
import random.RandomSource
import debug.DebugFlags
import rs.core.event.FunctionSignal as EventStream
import rs.core.print
import storage.Settings as AppStateMonitor
import app.edition.AppEdition as TileCoordinate
import android.content.pm.PackageManager
import platform.AppContext
import device.DeviceInfo
import server.ServerConfig
import rs.core.task.NoopTask
import rs.core.task.Task2
import yo.core.options.AppOptions
import yo.core.options.CoreOptions
import yo.core.options.GeneralOptions
import yo.core.options.ServerOverride

object StoreConfig {

    /**
     * Mutable, with PLAY_STORE as the default. Every store check reads it at call time, so
     * assigning it later changes all answers at once, including storeType, type and current.
     */
    @JvmField
    var store: StoreType = StoreType.PLAY_STORE

    val storeType: StoreType
        get() = store

    var token: String? = null

    val settings: AppStateMonitor = AppStateMonitor
    val repository: LocationManager2 = LocationManager2()

    var license: TileCoordinate = TileCoordinate.FREE
        set(value) {
            // Assigning the value it already holds does nothing. Only a real change is stored and
            // emitted on events, and the field is updated first, so a listener that reads license
            // sees the new edition.
            if (field == value) return
            field = value
            events.emit(value)
        }

    val events: EventStream = EventStream()

    /**
     * Runs once, during the object's first initialisation, after the fields declared above it. The
     * locale list is registered then, before any method of the object can run.
     */
    init {
        LocaleManager.setSupportedLocales(
            arrayOf(
                "en", "es", "ar", "fa", "bg", "id", "bs", "ca", "et", "eu",
                "nl", "de", "sk", "cs", "da", "fr", "pl", "hu", "sv", "it",
                "no", "tr", "hr", "sr", "mk", "sl", "ru", "uk", "ro", "pt",
                "fi", "sq", "lv", "el", "ja", "ko", "chs", "cht", "vi", "be", "he", "hy", "uz"
            )
        )
    }

    /** Full-screen immersive mode is used in the Sber stores' builds (their devices' own launchers). */
    @JvmStatic
    fun useImmersiveMode(): Boolean {
        return isSberStore()
    }

    @JvmStatic
    fun isNotSber(): Boolean {
        return isSberStore().not()
    }

    @JvmStatic
    fun isBannerAllowed(): Boolean {
        // Ads need all three conditions. hasAds, isAdsSupported, isAdSupportedStore and
        // isRewardedVideoEnabled all return this value.
        return isSberStore().not() && DeviceInfo.isIos().not() && store != StoreType.APPBAZAR
    }

    @JvmStatic
    fun isNotSberNotRestricted(): Boolean {
        return isSberStore().not() && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotSberNotManaged(): Boolean {
        return isSberStore().not() && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotSberNotAmazon(): Boolean {
        // Like isNotSberNotManaged, but AMAZON is also excluded. isPromoAllowed and
        // isDaydreamAvailable go through this check.
        return isSberStore().not() && store != StoreType.AMAZON && DeviceInfo.isIos().not()
    }

    private val androidServers = arrayOf("android1", "android2", "android3", "android4")
    private val mobileServers = arrayOf("mobile1", "mobile2", "mobile3", "mobile4")

    /**
     * Filled lazily by getOptions or by setOptions, and null only before either has run.
     */
    private var options: CoreOptions? = null

    private fun pickLocation(): String {
        // An even split between the two location servers. For example, a draw of 0.3 gives
        // location1, and any draw of 0.5 or above gives location2.
        return if (RandomSource.nextFloat() < 0.5) {
            "location1"
        } else {
            "location2"
        }
    }

    // Picks one of four servers at random, from the Android or the other mobile set
    private fun pickServer(): String {
        // Scaling the draw by 4 and truncating gives an index from 0 to 3. For example, 0.6
        // becomes 2.4, then 2, which picks android3 on an Android device.
        val i = (RandomSource.nextFloat() * 4.0F).toInt()
        val list = if (DeviceInfo.isAndroid()) {
            androidServers
        } else {
            mobileServers
        }
        return list[i]
    }

    private fun resetOptions() {
        // Falls back to the default unit system and persists the options. getOptions creates the
        // options first if none exist yet.
        val systemId = UnitSystemManager.defaultSystemId()
        UnitSystemManager.selectSystem(systemId)
        getOptions().save()
    }

    private fun initFirstLaunch() {
        // installVersionCode serves as the first-launch marker. Once it holds the version name,
        // later starts skip the reset and the analytics event.
        if (GeneralOptions.installVersionCode == null) {
            GeneralOptions.installVersionCode = DeviceInfo.versionName
            resetOptions()
            Analytics2.logEvent("host_first_launch", null)
        }
    }

    fun start() {
        print("YoCoreModel.start()")
        // First-launch setup runs before the location manager starts, and pending AppSettings are
        // cleared last.
        initFirstLaunch()
        repository.start()
        AppSettings.clearPending()
    }

    fun refresh() {
        updateServerConfig()
    }

    fun getOptions(): CoreOptions {
        // Returns the cached options, or creates and caches an empty CoreOptions on first use.
        // Every later call then gets the same instance until setOptions replaces it.
        val o = options
        if (o == null) {
            val o2 = CoreOptions()
            options = o2
            return o2
        }
        return o
    }

    fun setOptions(value: CoreOptions) {
        if (options == value) {
            return
        }
        // Only replaces the reference. Nothing is saved here, unlike resetOptions, which calls
        // save.
        options = value
    }

    fun updateServerConfig() {
        ServerConfig.params.setParam(
            "client", when {
                // Any OS other than iOS or Android throws here, before any server parameter is
                // set.
                DeviceInfo.isIos() -> "ios"
                DeviceInfo.isAndroid() -> "android"
                else -> throw IllegalStateException("Unexpected OS")
            }
        )
        ServerConfig.params.setParam("build", DeviceInfo.buildNumber())
        if (store == StoreType.HUAWEI) {
            // Only the HUAWEI store adds the hms parameter, and its value is null.
            ServerConfig.params.setParam("hms", null)
        }

        // A missing server name becomes the empty string.
        val serverName = AppOptions.serverName() ?: ""
        var serverAlias = pickServer()
        // The random pick is logged before beta builds replace it, so the printed alias may not be
        // the one passed to ServerConfig.
        print("yoserverName=$serverAlias")
        if (DebugFlags.isBeta) {
            serverAlias = "beta"
        }

        var nameOverride = serverName
        // Only iOS developer builds replace the name with tester.
        if (DeviceInfo.isIos() && DebugFlags.isDeveloper) {
            nameOverride = "tester"
        }

        // Beta builds may point to a manually chosen server
        if (DebugFlags.isBeta) {
            // The override is applied after the beta alias, so it wins. A null override keeps
            // beta.
            val override = ServerOverride.value()
            if (override != null) {
                serverAlias = override
            }
        }

        // Receives the final alias and name. For example, a beta Android build with no override
        // gets beta here, plus the server name or the empty string.
        ServerConfig.init(serverAlias, nameOverride)
        ServerConfig.version = 4

        val location = pickLocation()
        // Beta builds that are not developer builds use beta-location. All other builds keep the
        // random pick, which is drawn even when it goes unused.
        val locationServer = if (DebugFlags.isBeta && DebugFlags.isDeveloper.not()) {
            "beta-location"
        } else {
            location
        }
        ServerConfig.locationServerName = locationServer
    }

    @JvmStatic
    fun isNotSberNotManagedStatic(): Boolean {
        return isSberStore().not() && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotSberNotAmazonStatic(): Boolean {
        return isSberStore().not() && store != StoreType.AMAZON && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotManaged(): Boolean {
        return DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun getServerSetting(): String {
        val serverConfig = ServerConfig
        // ServerConfig chooses the domain itself; this method only chains chooseDomainId into
        // resolveDomain. domain, host and the other server getters below all return this value.
        val domainId = serverConfig.chooseDomainId()
        return serverConfig.resolveDomain(domainId)
    }

    @JvmStatic
    fun isApplandOrSber(): Boolean {
        return isSberStore() || store == StoreType.APPLAND
    }

    @JvmStatic
    fun isSber(): Boolean {
        return isSberStore()
    }

    @JvmStatic
    fun isNotSberNotManagedFlag(): Boolean {
        return isSberStore().not() && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotManagedFlag(): Boolean {
        return DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun hasStorePayments(): Boolean {
        // isBillingAvailable, isMonetizationSupported and isSaleSupported all return this value.
        return store == StoreType.PLAY_STORE || store == StoreType.HUAWEI || isRustore()
    }

    @JvmStatic
    fun isNotSberOnly(): Boolean {
        return isSberStore().not()
    }

    @JvmStatic
    fun isNotSberNotAmazonFlag(): Boolean {
        return isSberStore().not() && store != StoreType.AMAZON && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotSberNotManagedSber(): Boolean {
        return isSberStore().not() && DeviceInfo.isTablet().not()
    }

    @JvmStatic
    fun isFree(): Boolean {
        return license == TileCoordinate.FREE
    }

    @JvmStatic
    fun isNotRustoreTv(): Boolean {
        return isSberStore().not() && store != StoreType.RUSTORE_TV && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotSberNotAmazonPlain(): Boolean {
        return isSberStore().not() && store != StoreType.AMAZON && DeviceInfo.isIos().not()
    }

    @JvmStatic
    fun isNotSberPlain(): Boolean {
        return isSberStore().not()
    }

    fun isRestrictedStore(): Boolean {
        // isAlternative, isRestricted, isStoreLimited and isRussianBuild all return this, so
        // adding a store here changes all four.
        return isRustore() || store == StoreType.RUMARKET || store == StoreType.NASHSTORE || store == StoreType.APPBAZAR || isSberStore()
    }

    fun isRustore(): Boolean {
        return store == StoreType.RUSTORE || store == StoreType.RUSTORE_TV
    }

    fun isSdkAtLeast24(): Boolean {
        return DeviceInfo.sdkVersion() >= 24
    }

    fun isSberStore(): Boolean {
        // Both Sber store types count, so every isNotSber variant also excludes SBER_PORTAL.
        return store == StoreType.SBER || store == StoreType.SBER_PORTAL
    }

    // The names the callers use for the edition, store, domain and location manager above.

    val instance: StoreConfig
        get() = this

    /**
     * JvmName keeps this function apart on the JVM from the getter of instance, which would also
     * compile to getInstance. The same applies to the other renamed members below.
     */
    @JvmName("getInstanceFn")
    fun getInstance(): StoreConfig = this

    val edition: TileCoordinate
        get() = license

    val editionSignal: EventStream
        get() = events

    val type: StoreType
        get() = store

    val current: StoreType
        get() = store

    val locationManager: LocationManager2
        get() = repository

    @JvmName("getLocationManagerFn")
    fun getLocationManager(): LocationManager2 = repository

    fun locationManager(): LocationManager2 = repository

    /** The domain of the app's server: the override when set, else the one for the system. */
    val domain: String
        get() = getServerSetting()

    @JvmName("getDomainFn")
    fun getDomain(): String = getServerSetting()

    /** Billing runs only in stores that take payments; the licence stays unpaid until a purchase. */
    val isBillingAvailable: Boolean
        /**
         * Renamed so that it does not clash on the JVM with the isBillingAvailable function below.
         */
        @JvmName("isBillingAvailableValue") get() = hasStorePayments()

    fun isBillingAvailable(): Boolean = hasStorePayments()

    /**
     * Always false, independent of the store.
     */
    fun isBillingDisabled(): Boolean = false

    fun isMonetizationSupported(): Boolean = hasStorePayments()

    val isRustoreSupported: Boolean
        get() = isRustore()

    /** Whether the RuStore app is on the device. */
    val isRustoreInstalled: Boolean
        get() = try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means the package is installed. Flag 0 requests no extra package
            // details.
            AppContext.context.packageManager.getPackageInfo(RUSTORE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    // The features each store offers, under the names their callers use.

    private fun isTvStore(): Boolean = store == StoreType.RUSTORE_TV || store == StoreType.SBER_PORTAL

    /** The label of the geo location info requests made by the location manager's downloader. */
    fun getDefault(): String = StoreNames.storeName(store)

    /** The small key/value store that holds the flags kept outside the options json. */
    fun preferences(): AppStateMonitor = settings

    val isFree: Boolean
        /**
         * Renamed so that it does not clash with the isFree function.
         */
        @JvmName("isFreeValue") get() = isFree()

    /**
     * Depends on the debug flag, not on the store.
     */
    val isDiscardAllowed: Boolean
        get() = DebugFlags.isDebug

    val isImmersive: Boolean
        get() = useImmersiveMode()

    fun needsImmersiveMode(): Boolean = useImmersiveMode()

    fun usesImmersiveMode(): Boolean = useImmersiveMode()

    val host: String
        get() = getServerSetting()

    fun hostName(): String = getServerSetting()

    fun getServer(): String = getServerSetting()

    fun getServerHost(): String = getServerSetting()

    fun getServerDomain(): String = getServerSetting()

    fun rootDomain(): String = getServerSetting()

    fun domain(): String = getServerSetting()

    fun hasAds(): Boolean = isBannerAllowed()

    fun isAdSupportedStore(): Boolean = isBannerAllowed()

    fun isAdsSupported(): Boolean = isBannerAllowed()

    fun isRewardedVideoEnabled(): Boolean = isBannerAllowed()

    /** Ads from the Russian network in the Russian stores. */
    fun isAlternative(): Boolean = isRestrictedStore()

    fun isRestricted(): Boolean = isRestrictedStore()

    fun isStoreLimited(): Boolean = isRestrictedStore()

    fun isRussianBuild(): Boolean = isRestrictedStore()

    fun isSaleSupported(): Boolean = hasStorePayments()

    /** Premium landscapes stay locked until the licence is paid, in every store. */
    fun isLockingAllowed(): Boolean = true

    /**
     * isCustomBuild matches this check, and isStoreBuild is its negation.
     */
    fun isTestBuild(): Boolean = store == StoreType.BETA || store == StoreType.FIREBASE

    fun isCustomBuild(): Boolean = isTestBuild()

    fun isStoreBuild(): Boolean = !isTestBuild()

    fun isWeatherStore(): Boolean = store == StoreType.AMAZON

    fun isEnabled(): Boolean = isNotSber()

    fun isAccountsSupported(): Boolean = isNotSberNotManaged()

    fun isCommentsEnabled(): Boolean = isNotSber()

    fun isDownloadActionEnabled(): Boolean = isNotSber()

    fun supportsPhotoLandscapes(): Boolean = isNotSber()

    /**
     * Also off on the two TV store types.
     */
    fun isInstanceGuideSupported(): Boolean = isNotSber() && !isTvStore()

    fun isPromoAllowed(): Boolean = isNotSberNotAmazon()

    fun isReportEnabled(): Boolean = isNotSber()

    fun isRadarSupported(): Boolean = isNotSber()

    fun isRadarStoreAvailable(): Boolean = isRadarSupported()

    fun isAlertsAvailable(): Boolean = isNotSber()

    /**
     * Also off for APPBAZAR. isRatingUnavailable is the exact negation.
     */
    fun isRateSupported(): Boolean = isNotSber() && store != StoreType.APPBAZAR

    fun isRatingUnavailable(): Boolean = !isRateSupported()

    fun isShareSupported(): Boolean = !isTvStore()

    /**
     * Needs an Android device and a store that is not a TV store. Notifications, wallpaper and
     * widgets use the same rule.
     */
    fun isAlarmClockSupported(): Boolean = DeviceInfo.isAndroid() && !isTvStore()

    fun isAlarmClockEnabled(): Boolean = isAlarmClockSupported()

    fun isNotificationSupported(): Boolean = DeviceInfo.isAndroid() && !isTvStore()

    fun supportsNotifications(): Boolean = isNotificationSupported()

    fun isWallpaperSupported(): Boolean = DeviceInfo.isAndroid() && !isTvStore()

    fun isWidgetSupported(): Boolean = DeviceInfo.isAndroid() && !isTvStore()

    fun supportsWidgets(): Boolean = isWidgetSupported()

    fun isParallaxSupported(): Boolean = !isTvStore()

    /**
     * The TV settings' daydream row: Android's screen saver settings, which Amazon's devices
     * (their own screen saver) and the Sber devices (their own launchers) don't offer.
     */
    @JvmStatic
    fun isDaydreamAvailable(): Boolean = isNotSberNotAmazon()

    /**
     * True exactly on RUSTORE_TV and SBER_PORTAL.
     */
    fun isFullScreenUnavailable(): Boolean = isTvStore()

    /**
     * The download of the store's own settings. The settings are built into the app, so nothing is
     * downloaded and the task never runs; loads that wait for it go on at once.
     */
    val downloader: ConfigDownloader = ConfigDownloader()

    class ConfigDownloader {
        // Created with the downloader, so getLoadTask returns the same NoopTask instance on every
        // call.
        private val loadTask: Task2 = NoopTask()

        fun getLoadTask(): Task2 = loadTask
    }

    /**
     * The package whose presence isRustoreInstalled checks.
     */
    private const val RUSTORE_PACKAGE = "ru.vk.store"
}
