/*
 * Holds the app's shared model objects as one singleton: landscape, license, showcase, appdata,
 * billing, radar and advertising, with settings, options and the location manager read through
 * StoreConfig. On first access it registers the option groups under Options.root. Loading runs
 * through LoadTask, whose doInit adds child tasks according to its flags and whose doFinish runs
 * the post-load hooks. Once loading is over, doAfterFinish sets loadTask to null. start() then
 * starts StoreConfig, billing, the license manager and the remote config, hooks the fixed-home
 * event, and finally starts the landscape manager.
 */
package yo.lib.mp.model

import app.model.StoreConfig
import app.locale.LocaleManager
import app.location2.LocationCache
import yo.core.location.LocationManager
import rs.core.task.CallbackTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.TaskReadyWaiter
import storage.Settings
import app.weather2.WeatherState
import yo.core.options.Options
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.billing.BillingServiceFactory
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.options.BillingOptions
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.LicenseOptions
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.radar.YoRadar
import app.settings2.NotificationOptions
import app.settings2.WallpaperOptions
import app.settings2.WidgetOptions
import settings.LocationCategory

object YoModel {
    /**
     * start() checks isInitialized before using it, but LoadTask.doFinish calls afterYoModelLoaded
     * with no check, so it must be assigned before loading finishes.
     */
    lateinit var remoteConfig: YoRemoteConfig
    var haveRemoteConfig = false
    val landscapeManager = LandscapeManager()
    val licenseManager = LicenseManager()
    val showcaseRepo = LandscapeShowcaseRepository()
    val appdataRepo = AppdataRepository()
    val saveWatcher = YoModelSaveWatcher()
    @JvmField
    val billingModel = BillingModel()
    var billingController =  BillingController()
    /**
     * Non-null until LoadTask.doAfterFinish clears it, so buildAsyncAccess passes null to addOrNot
     * once loading is done.
     */
    var loadTask: LoadTask? = LoadTask()

    /**
     * Each access goes back to StoreConfig; the value is not cached here, and the same holds for
     * options and locationManager below.
     */
    @JvmStatic
    val settings: Settings
        get() = StoreConfig.settings

    val options: Options
        get() = StoreConfig.getOptions()

    val locationManager: LocationManager
        get() = StoreConfig.repository

    val radar = YoRadar()
    @JvmField
    val ad = YoAdvertising()
    var billingServiceFactory: BillingServiceFactory? = null
    @JvmField
    var debugWeather = WeatherState()
    @JvmField
    var debugSeasonId: String? = null

    /**
     * The children are added in this order, once, when YoModel is first touched.
     */
    init {
        val rootOptions = Options.root
        rootOptions.addChild(UserWeatherOptions)
        rootOptions.addChild(LicenseOptions)
        rootOptions.addChild(UiOptions)
        rootOptions.addChild(SoundOptions)
        rootOptions.addChild(GameOptions)
        rootOptions.addChild(PelsaLixOptions)
        rootOptions.addChild(BillingOptions)
        rootOptions.addChild(DebugOptions)
        rootOptions.addChild(WidgetOptions)
        rootOptions.addChild(NotificationOptions)
        rootOptions.addChild(WallpaperOptions)
        rootOptions.addChild(LocationCategory)
    }

    @JvmStatic
    fun buildAsyncAccess(): TaskReadyWaiter {
        val task = CompositeTask()
        task.addOrNot(this.loadTask)
        return TaskReadyWaiter(task)
    }

    @JvmStatic
    fun start() {
        val storeConfig = StoreConfig
        storeConfig.start()
        // Both checks must pass; if billing is available but disabled, the controller is never
        // started.
        if (StoreConfig.isBillingAvailable() && !storeConfig.isBillingDisabled()) {
            this.billingController.start()
        }
        this.licenseManager.start()
        // Allows start() to run when no remote config was assigned.
        if (this::remoteConfig.isInitialized) {
            this.remoteConfig.start()
        }
        val lm = this.locationManager
        val homeListener = lm.fixedHomeEvent
        // The event passes a location id string, which is resolved before the cached info is
        // looked up.
        homeListener.connectFunction { it: String ->
            // Any landscape other than the default one is reset to "#global"
            val info = LocationCache.requireInfo(this.locationManager.resolveLocationId(it))
            if (info.landscapeId != this.landscapeManager.defaultLandscapeId) {
                info.landscapeId = "#global"
            }
        }
        // Started last, after the home listener is connected.
        this.landscapeManager.start()
    }

    fun requireBillingController(): BillingController {
        return this.billingController
    }

    /**
     * The flags are read only in doInit, so any change must be made before the task initialises.
     */
    class LoadTask : CompositeTask() {
        var isLocations = true
        var isLocale = true
        var isOptions = true
        var isLandscapes = true
        var isRemoteConfig = true

        /**
         * Clears the shared reference so later callers see no pending load.
         */
        override fun doAfterFinish() {
            YoModel.loadTask = null
        }

        /**
         * StoreConfig is refreshed first so that the later hooks see reloaded options;
         * afterYoModelLoaded also requires remoteConfig to be initialised.
         */
        override fun doFinish(event: TaskEvent) {
            StoreConfig.refresh()
            YoModel.licenseManager.afterOptionsLoaded()
            YoModelHelper.initNetworking()
            YoModel.remoteConfig.afterYoModelLoaded()
            YoModel.landscapeManager.afterYoModelLoaded()
        }

        override fun doInit() {
            rs.core.print("LoadTask.doInit()")
            // The load cannot be cancelled once it has started.
            setCancellable(false)
            if (StoreConfig.isBillingAvailable()) {
                // The billing model is handed over before any child task is added.
                YoModel.licenseManager.billingModel = YoModel.billingModel
            }

            this.add(CallbackTask {
                rs.core.print("launchCount=" + YoModel.settings.get("launchCount"))
            }, false, "successive")
            if (this.isLocations) {
                this.addOrNot(YoModel.locationManager.homeListener, true)
            }
            if (this.isLandscapes) {
                this.addOrNot(YoModel.landscapeManager.loadTask)
            }
            if (this.isLocale) {
                this.addOrNot(LocaleManager.initTask, true)
            }
            if (this.isOptions) {
                this.addOrNot(YoModel.options.loadTask)
            }
            if (this.isRemoteConfig) {
                this.add(RemoteConfigLoadTask(YoModelHelper.remoteConfigDefaultsXmlLocator), true)
            }
        }
    }

    const val CURRENT_WEATHER_PRELOAD_TIMEOUT = 2000L
}
