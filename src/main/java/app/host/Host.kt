/*
 * Hosts the app process as a single object and gates everything that needs loaded data behind one
 * load task. onCreate stores the application, sets up analytics and crash reporting, fixes the
 * build flags, and then runs init() only if a NaN sanity check passes. init() wires platform
 * registries, storage, services, the screen-state receiver and a resource check. load() creates
 * one HostLoadTask on the main thread and queues callbacks until it finishes; loadData then builds
 * and starts the per-session controllers. State such as resumeCount, activeCount, isScreenOn,
 * orientation and uiMode is kept here and announced through ActionSignal fields, so onCreate must
 * run before load or any lateinit member is read.
 */
package app.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Debug
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import adnetworks.AdNetworks
import ads.AdvertisingFactory
import alarm.AlarmController
import analytics.AnalyticsManager
import analytics.AnalyticsTracker
import analytics.CrashReporter
import app.analytics.ErrorReporter
import platform.AppContext
import debug.DebugFlags
import appcore.WorkFlags
import buildinfo.BuildInfo
import buildinfo.Edition
import app.model.StoreType
import cache.WeatherCache
import clock.ClockApp
import clock.ClockSettings
import debug.DebugSettings
import deskclock.DeskClockProvider
import app.device.info.DeviceUtils
import devtools.StrictModeInitializer
import documents.DocumentTreeResolver
import effects.EffectSettings
import files.AndroidFileSystem
import app.forecast.ForecastPanel
import pelbevik.IconResources
import inspector.InspectorPanel
import inspector.InspectorView
import java.util.concurrent.atomic.AtomicReference
import landscape.LandscapServerController
import app.locale.LocaleInitTask
import app.locale.LocaleManager
import app.locale.SystemLocales
import location.LocationServices
import app.host.load.HostLoadTask
import app.host.load.LocationCacheSync
import model.HostModel
import yo.host.service.OngoingNotificationController
import options.AppOptionsHost
import options.TemperatureNotificationOptions
import platform.PlatformRegistry
import purchase.PurchaseController
import reminder.ReminderController
import rs.core.MpLogger
import rs.core.event.SimpleEventListener
import rs.core.event.ActionSignal
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import runtime.AdsRuntime
import runtime.LoadController
import runtime.ReadyCallback
import runtime.RuntimeFlags
import runtime.Clock
import stage.StageSettings
import app.notify.LandscapeNotificationController
import storage.StorageManager
import system.AppInfo
import app.forecast2.TemperatureLeapNotificationController
import theme.ThemeUtil
import app.time.TimeUtils
import app.time.DelayTimer
import util.StringUtil
import util.ThreadUtil
import view.LandscapeViewer
import weather.WeatherManager
import weather.notification.NotificationController
import home.HomeViewModel
import tj.WidgetHost
import androidx.work.WorkManager
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager
import yo.app.R
import yo.app.view.ads.AppOpenAdOwner
import yo.core.options.AdvancedOptions
import yo.core.options.LaunchOptions
import yo.core.options.GeoLocationOptions
import yo.core.options.OptionsHost
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService
import yo.host.service.ServiceController
import yo.host.worker.WeatherDownloadWorksController
import yo.lib.mp.model.Version
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.ad.AppRewardedVideoOwner
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.landscape.AndroidRandomLandscapeController
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeSafRepository
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.notification.rain.RainNotificationController
import yo.notification.rain.RainWeatherUpdateWorker
import yo.wallpaper.WallpaperSettings
import app.core.ReadinessCheck
import app.system.SystemContext
import platform.ExecutionMode

/**
 * As a ReadinessCheck, callers can wait for the host through isReady and whenReady, which map onto
 * isLoaded and load.
 */
object Host : ReadinessCheck() {
    /**
     * Notified from onOrientationChange only when the configuration's orientation value differs
     * from the stored one; the flag is true when the new orientation is portrait.
     */
    fun interface OrientationListener {
        fun onOrientationChange(portrait: Boolean)
    }

    /**
     * Both are constant false, so the Debug method-tracing branches in onCreate, init and loadData
     * are skipped.
     */
    private val traceStartup = false
    private val traceLoad = false

    /**
     * Changed only by pause() and resume(), and each returns early when the flag already has its
     * target value.
     */
    var isPaused = false
        private set
    /**
     * Set in onActivityPause only when the pause is a configuration change; getPauseDuration
     * returns this stored time value unchanged.
     */
    private var ourLastAppActiveTime = 0L
    private var widgetSelectionControllerHolder: HomeViewModel? = null
    /**
     * Cached from the configuration in init and compared in onOrientationChange; uiMode is
     * replaced only when the night-mode bit flips.
     */
    private var uiMode = 0
    private var orientation = 0
    private var statusBarNotificationController: LandscapeNotificationController? = null
    /**
     * Assigned in loadData, so reading it before the load task finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var temperatureLeapNotificationController: TemperatureLeapNotificationController
        private set
    lateinit var rainNotificationController: RainNotificationController
        private set
    private var reminderController: ReminderController? = null
    /**
     * Created on the first save finish by onSaveFinish and restarted on every later one.
     */
    private var saveTimer: DelayTimer? = null
    lateinit var alarmController: AlarmController
        private set

    /**
     * Throws UninitializedPropertyAccessException until loadData has assigned alarmController.
     */
    fun getAlarmMonitor(): AlarmController = alarmController
    /**
     * Non-null only when init found ongoing notifications supported; otherwise it stays null.
     */
    private var myOngoingNotificationServiceController: OngoingNotificationController? = null
    /**
     * Created together with the ongoing notification controllers and registered with
     * PlatformRegistry; it is started one main-thread turn after load, and on SDK below 31 it
     * hears about option changes.
     */
    var serviceController: ServiceController? = null
        private set

    /** The ongoing notification's controller (read by its service), made with the service controller. */
    var geoController: NotificationController? = null
        private set
    private var maintenanceController: MaintenanceController? = null

    @JvmField
    var isStarted = false

    private var startTimeMs = 0L
    private var ourInstance: Host? = null
    var isCreated = false
        private set
    lateinit var analytics: AnalyticsTracker
    lateinit var crashlytics: CrashReporter
    /**
     * Holds the NaN check's result; when non-null, onCreate skips init entirely.
     */
    var startupError: Exception? = null
        private set
    internal lateinit var application: YoWindowApplication
    /**
     * JvmName avoids a JVM signature clash between this property's getter and the explicit
     * getModel() function below, so Java sees model() for the property.
     */
    @get:JvmName("model")
    lateinit var model: HostModel
    /**
     * At most one task is ever created, by load; isLoaded and isReady read it.
     */
    private var loadTask: HostLoadTask? = null
    /**
     * Set in loadData and compared in onOptionsChange, so a new geolocation service is built only
     * when the chosen id changes.
     */
    internal lateinit var geoLocationServiceId: String
    lateinit var weatherDownloadWorksController: WeatherDownloadWorksController
        private set
    /**
     * Created and registered for activity lifecycle callbacks in init; getActivityCallbacks throws
     * while it is null.
     */
    var activityLifecycleMonitor: ActivityLifecycleTracker? = null
        private set
    lateinit var applicationBackgroundMonitor: ForegroundDownloadMonitor
    private var sessionController: SessionController? = null
    lateinit var filesPurgeController: AppDataPurger
        private set
    /**
     * Read from the device in init before the receiver is registered, then updated only by
     * screenReceiver.
     */
    internal var isScreenOn = false

    /** Set once the main screen has asked for background location for the ongoing notification. */
    var isOngoingNotificationLocationRequested = false
    /**
     * onActivityResume increments it and onActivityPause decrements it; with two activities
     * resumed, the first pause leaves 1 and emits nothing, and the second reaches 0 and emits
     * onPause.
     */
    private var resumeCount = 0

    private val onInit = ActionSignal()
    val onPause = ActionSignal()

    /**
     * Emitted by screenReceiver only on a real off-to-on transition.
     */
    @JvmField
    var screenOnEvent = ActionSignal()

    @JvmField
    var screenOffEvent = ActionSignal()

    /**
     * The ongoing notification shows its refresh button in place of "Change" while set; an update
     * request clears it.
     */
    @JvmField
    var debugBuild = false

    /**
     * Emitted from onOrientationChange when the night-mode state flips.
     */
    @JvmField
    var onFavoriteApp = ActionSignal()

    /** Live wallpaper engines running now; activeEvent is emitted when their count changes. */
    private var activeCount = 0

    @JvmField
    val activeEvent = ActionSignal()

    /** True while a live wallpaper engine runs (the wallpaper is installed and in use). */
    fun hasActiveCount(): Boolean = activeCount > 0

    /**
     * The count is changed before emitting, so listeners that call hasActiveCount see the new
     * value.
     */
    fun onWallpaperEngineCreated() {
        activeCount++
        activeEvent.emit()
    }

    fun onWallpaperEngineDestroyed() {
        activeCount--
        activeEvent.emit()
    }

    /**
     * Adapts Host to the LoadController interface, so code that holds only that interface can
     * check or trigger loading.
     */
    @JvmField
    var loadController: LoadController = object : LoadController {
        override fun isLoaded(): Boolean {
            return Host.isLoaded()
        }

        override fun load(onReady: ReadyCallback) {
            Host.load(onReady)
        }
    }

    private val appOpenAdOwner by lazy { AppOpenAdOwner() }

    /**
     * Builds analytics, the crash reporter, platform services, remote config and geolocation
     * services. It is read in onCreate, init, loadData and onOptionsChange, so a replacement must
     * be assigned before onCreate to reach all of them.
     */
    @JvmField
    var factory = ComponentFactory()

    private var advertisingFactory = AdvertisingFactory()

    /**
     * Lazy because it needs application, which exists only after onCreate; it is started in
     * loadData and told of night-mode changes.
     */
    val myLandscapServerController by lazy { LandscapServerController(application) }

    /**
     * A HashSet, so adding the same listener twice registers it once, and notification order is
     * unspecified.
     */
    private val orientationListeners: MutableSet<OrientationListener> = HashSet<OrientationListener>()

    /**
     * On SCREEN_ON it re-reads the actual screen state instead of assuming "on", and it emits only
     * when that state differs from isScreenOn. SCREEN_OFF emits only when the screen was marked
     * on, so two SCREEN_OFF broadcasts in a row give one screenOffEvent.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == "android.intent.action.SCREEN_ON") {
                val screenOn = DeviceUtils.isScreenOn(context)
                if (isScreenOn != screenOn) {
                    isScreenOn = screenOn
                    if (screenOn) {
                        screenOnEvent.emit()
                    } else {
                        screenOffEvent.emit()
                    }
                }
                // Returning here keeps a SCREEN_ON broadcast from reaching the SCREEN_OFF branch
                // below.
                return
            }
            if ("android.intent.action.SCREEN_OFF" == action && isScreenOn) {
                isScreenOn = false
                screenOffEvent.emit()
            }
        }
    }

    /**
     * Registered on option changes in loadData; it keeps the geolocation service in step with the
     * chosen service id.
     */
    private val onOptionsChange = object : SimpleEventListener {
        override fun onEvent() {
            // Only below SDK 31 is the service controller told of option changes; on newer
            // versions it is not called here.
            if (Build.VERSION.SDK_INT < 31) {
                serviceController?.onOptionsChange()
            }
            // Falls back to the default service id when the options hold none, the same rule
            // loadData uses.
            val serviceId = GeoLocationOptions.getServiceId() ?: LocationServices.getDefaultServiceId()
            // With a stored id equal to the new one (for example, an unrelated option changed),
            // the location watcher keeps its current service.
            if (geoLocationServiceId != serviceId) {
                geoLocationServiceId = serviceId
                val locationManager = model.getLocationManager()
                val service = factory.createGeoLocationService(application, geoLocationServiceId)
                locationManager.geoLocationWatcher.setLocationService(service)
            }
        }
    }

    /**
     * Called on each options save finish; stop() then start() restarts the timer every time
     * instead of letting one earlier countdown run on.
     */
    private val onSaveFinish: () -> Unit = {
        var timer = saveTimer
        if (timer == null) {
            timer = DelayTimer(20000L, 1)
            saveTimer = timer
            // The listener is attached only when the timer is first created, so repeated saves
            // never stack duplicate listeners.
            timer.tickEvent.addListener(LocaleChangeListener())
        }
        timer.stop()
        timer.start()
    }

    /** The Host is the readiness check that activities wait on; they pass it under these names. */
    @JvmField
    val instance: Host = this
    /**
     * Every alias refers to the same object, so identity comparisons between them hold.
     */
    @JvmField
    val geoLocationProvider: Host = this
    @JvmField
    val activityHost: Host = this
    @JvmField
    val hostTag: Host = this
    @JvmField
    val shared: Host = this
    @JvmField
    val asyncAccess: Host = this
    @JvmField
    val TV_MODE: Host = this

    override fun isReady(): Boolean {
        return isLoaded()
    }

    /**
     * Wraps onReady in a ReadyCallback and passes it to load, so it runs at once if loaded and
     * otherwise after the load task finishes; load asserts the main thread.
     */
    override fun whenReady(onReady: ExecutionMode) {
        load(object : ReadyCallback {
            override fun run() {
                onReady.run()
            }
        })
    }

    /** Loads the host model if needed and runs [onReady] once it is loaded. */
    fun loadModelAsync(onReady: ExecutionMode) {
        whenReady(onReady)
    }

    /** Runs [task] on a later main-thread turn. */
    fun post(task: ExecutionMode) {
        // Posted even when called on the main thread, so the task runs after the current work
        // returns.
        Clock.getMainThreadController().post {
            task.run()
        }
    }

    @JvmStatic
    fun getInstance(): Host {
        // Throws IllegalStateException until onCreate has stored the instance.
        return checkNotNull(ourInstance) { "ourInstance is null" }
    }

    /**
     * The locale is changed only after LocaleInitTask finishes. If the language is not in the
     * supported list, the locale falls back to "en". The AtomicReference lets the callback read
     * the value chosen here.
     */
    private fun changeLocale(localeId: String) {
        val localeRef = AtomicReference<String>(localeId)
        val language = LocaleManager.toLanguageCode(localeId)
        val supportedLanguages = LocaleManager.getSupportedLocales()
        // The array is copied into a list only to use indexOf, where -1 means the language is
        // absent; for example, a code not in the supported list makes the callback apply "en".
        if (arrayListOf(*supportedLanguages).indexOf(language) == -1) {
            localeRef.set("en")
        }
        val task: Task2 = LocaleInitTask()
        // The callback applies the display locale before the main locale, both from the reference
        // resolved above.
        task.onFinishCallbackFun = {
            LocaleManager.setDisplayLocale(localeRef.get())
            LocaleManager.setLocale(localeRef.get())
        }
        task.start()
    }

    private fun initAdvertising() {
        // Non-monetized builds leave every advertising field unset; loadData calls this as its
        // final step.
        if (!BuildInfo.isMonetized()) {
            return
        }
        p("initAdvertising()")
        val ad = YoModel.ad
        ad.consentController
        ad.myTargetAdvertising = advertisingFactory.create("myTarget")
        ad.yandexAdvertising = advertisingFactory.create("yandex")
        YoAdvertisingAccess.primaryAdvertising = advertisingFactory.createPrimary()
        // The primary advertising object becomes the active one.
        YoAdvertisingAccess.setAdvertising(YoAdvertisingAccess.primaryAdvertising)
        ad.nativeSplashOwner = NativeSplashAdOwner(application, YoAdvertising.ADMOB_POST_SPLASH_INTERSTITIAL_ID)
        ad.rewardedVideoOwner = AppRewardedVideoOwner(YoAdvertising.ADMOB_LANDSCAPE_REWARDED_VIDEO_ID)
        ad.interstitialOwner = InterstitialOwner(YoAdvertising.ADMOB_INTERSTITIAL_ID)
        // After the network choice is made, checkNotNull throws IllegalStateException if that
        // network was chosen but its advertising object is null.
        ad.initToUseRussianNetwork()
        if (ad.toUseRussianNetwork) {
            checkNotNull(ad.myTargetAdvertising)
        }
        // The ad SDKs are initialised only after every owner above has been assigned.
        AdNetworks.init()
        AdsRuntime.init()
    }

    private fun enableServiceLogging() {
        // Called from init only when logging is enabled.
        WeatherManager.isDebug = true
        OngoingNotificationService.debug = true
    }

    private fun initDebug() {
        RuntimeFlags.isTraceEnabled = false
        DebugFlags.logNetwork = false
        DebugFlags.logStorage = false
        YoRemoteConfig.DEBUG_NO_CACHE = false
        // Runs only when RuntimeFlags.isDebug is set; emulators are given debug level 2.
        if (RuntimeFlags.isEmulator) {
            RuntimeFlags.debugLevel = 2
        }
        DebugFlags.isDebugMenuEnabled = true
    }

    private fun updateLandscapeDiskRepo() {
        // The file repository is always set first and then replaced by the SAF repository only
        // when the landscape storage is initialised. It runs once after options load and again on
        // every major landscape storage change.
        val yoModel = YoModel
        yoModel.landscapeManager.diskRepo = LandscapeFileRepository()
        val repoName: String
        if (YoStorage.landscapeStorage.isInitialized()) {
            yoModel.landscapeManager.diskRepo = LandscapeSafRepository()
            repoName = "SAF"
        } else {
            repoName = "FILES"
        }
        p("AuthorLandscape", "landscape disk repo set to $repoName")
    }

    private fun init() {
        // The model must exist before anything below can reach it, so it is created first.
        initModel(HostModel())
        // Portrait is the default kept when resources or their configuration are missing; those
        // cases are reported, not thrown.
        orientation = Configuration.ORIENTATION_PORTRAIT
        val resources = application.resources
        if (resources != null) {
            val configuration = resources.configuration
            if (configuration != null) {
                orientation = configuration.orientation
                uiMode = resources.configuration.uiMode
            } else {
                ErrorReporter.report(IllegalStateException("myApplication.getResources().getConfiguration() is null"))
            }
        } else {
            ErrorReporter.report(IllegalStateException("myApplication.getResources() is null"))
        }
        // initBuild has already run and leaves RELEASE true and the store at BETA, so here isDebug
        // comes out false and isLogEnabled true.
        RuntimeFlags.isDebug = !Version.RELEASE
        RuntimeFlags.isLogEnabled = BuildInfo.store == StoreType.BETA || BuildInfo.store == StoreType.FIREBASE || !Version.RELEASE
        LandscapeViewer.isAndroid = true
        // onCreate sets isTestMode to false before init, so the inspector views are enabled.
        InspectorView.isEnabled = !RuntimeFlags.isTestMode
        InspectorPanel.isEnabled = !RuntimeFlags.isTestMode
        ForecastPanel.isTestMode = RuntimeFlags.isTestMode
        WallpaperSettings.isEnabled = true
        ClockSettings.isEnabled = true
        EffectSettings.isEnabled = true
        if (RuntimeFlags.isDebug) {
            initDebug()
        }
        if (RuntimeFlags.isLogEnabled) {
            MpLogger.logToString = true
        }
        PlatformRegistry.setActivityHandleFactory(ActivityHandleFactory())
        PlatformRegistry.setLandscapeLabelProvider(LandscapeLabelProvider())
        PlatformRegistry.setFileProviderAuthority("yo.app.fileprovider")
        if (RuntimeFlags.isLogEnabled) {
            p("Host", "init: using scoped storage " + StorageManager.isScopedStorage())
        }
        YoStorage.landscapeStorageAccess = LandscapeStorage()
        StorageManager.fileSystem = AndroidFileSystem(application)
        StorageManager.documentResolver = DocumentTreeResolver(application)
        StorageManager.setLandscapeStorage(YoStorage.landscapeStorage)
        WeatherCache.isEnabled = true
        LocationServices.isEnabled = true
        DebugSettings.setEnabled(RuntimeFlags.isDebug || RuntimeFlags.isTestMode)
        if (RuntimeFlags.isLogEnabled) {
            enableServiceLogging()
        }
        // Set unconditionally, so service debug is on even when enableServiceLogging is skipped.
        OngoingNotificationService.debug = true
        LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644
        SystemLocales.setProvider(LocaleResourceProvider())
        val optionsHost: OptionsHost = AppOptionsHost()
        BuildInfo.setOptionsHost(optionsHost)
        // The disk repository is chosen once the options finish loading, because the SAF check
        // depends on stored options.
        val optionsLoadTask = OptionsLoadTask()
        optionsLoadTask.onFinishSignal.once {
            updateLandscapeDiskRepo()
        }
        optionsHost.loadTask = optionsLoadTask
        LandscapeStorageNotifier.INSTANCE.onMajorChange.add {
            updateLandscapeDiskRepo()
        }
        // maxMemory and totalMemory are in bytes; dividing by 1048576 gives whole megabytes, and
        // the message is logged only outside test mode.
        val message = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " +
            Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L +
            "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB, flavor: unlimitedBeta"
        if (!RuntimeFlags.isTestMode) {
            p(message + ", arch: " + System.getProperty("os.arch"))
        }
        PlatformRegistry.setPlatformServices(factory.createPlatformServices())
        val remoteConfigSource = factory.createRemoteConfigSource()
        YoModel.remoteConfig = YoRemoteConfig(remoteConfigSource)
        val monitor = ActivityLifecycleTracker()
        activityLifecycleMonitor = monitor
        application.registerActivityLifecycleCallbacks(monitor)
        // When ongoing notifications are unsupported, these stay null and later calls such as
        // serviceController?.start() do nothing.
        if (BuildInfo.isOngoingNotificationSupported()) {
            myOngoingNotificationServiceController = OngoingNotificationController()
            geoController = NotificationController()
            val controller = ServiceController()
            PlatformRegistry.setServiceController(controller)
            serviceController = controller
        }
        val backgroundMonitor = ForegroundDownloadMonitor()
        backgroundMonitor.subscribe()
        applicationBackgroundMonitor = backgroundMonitor
        val applicationContext = application.applicationContext
        // The real screen state is read before the receiver is registered, so the first broadcast
        // is compared against an accurate value.
        isScreenOn = DeviceUtils.isScreenOn(applicationContext)
        // Without screen tracking no receiver is registered and isScreenOn keeps its initial
        // value.
        if (AppInfo.isScreenStateTracked) {
            val filter = IntentFilter()
            filter.addAction("android.intent.action.SCREEN_ON")
            filter.addAction("android.intent.action.SCREEN_OFF")
            application.registerReceiver(screenReceiver, filter)
        }
        AlarmService.isDebug = RuntimeFlags.isDebug
        AlarmStateManager.isDebug = RuntimeFlags.isDebug
        // Each alarm state event is logged with its category as the event name and its action and
        // label as parameters.
        AlarmStateManager.eventReporter = AlarmStateManager.EventReporter { category, action, label ->
            val params = HashMap<String, String>()
            params["action"] = action
            params["label"] = label
            AnalyticsManager.logEvent(category, params)
        }
        ClockApp.setMainActivityClass(MainActivity::class.java)
        DeskClockProvider.setAuthority("yo.app.deskclock.provider")
        if (traceStartup) {
            Debug.stopMethodTracing()
        }
        // A missing resource is recorded in AppContext.loadFailedReason; loadData then returns
        // quietly on a load error, and the posted start step is skipped.
        val failedResource = checkResources()
        if (failedResource != null) {
            AppContext.loadFailedReason = failedResource
            p("Host", "init: failedToLoadResources!")
        }
        val builder = Picasso.Builder(application)
        // Picasso allows its singleton to be set only once; only the two error types below are
        // caught and reported, and anything else propagates.
        try {
            Picasso.setSingletonInstance(builder.build())
        } catch (e: ExceptionInInitializerError) {
            ErrorReporter.report(e)
        } catch (e: NullPointerException) {
            ErrorReporter.report(e)
        }
        p("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMs))
    }

    private fun initBuild() {
        // Runs before startTimeMs is set and before init, which reads Version.RELEASE and
        // BuildInfo.store.
        BuildInfo.setProcessName("androidProcess")
        BuildInfo.setEdition(Edition.UNLIMITED)
        Version.RELEASE = true
        BuildInfo.store = StoreType.PLAY_STORE
        BuildInfo.store = StoreType.BETA
        val yoModel = YoModel
        yoModel.landscapeManager.randomController = AndroidRandomLandscapeController(yoModel.landscapeManager)
    }

    internal fun loadData(task: Task2) {
        // Expects a HostLoadTask. On error it throws IllegalStateException with the error text
        // unless a resource failure is already recorded, in which case it returns and every
        // lateinit controller below stays unset.
        val hostLoadTask = task as HostLoadTask
        if (hostLoadTask.error != null) {
            if (AppContext.loadFailedReason == null) {
                throw IllegalStateException(hostLoadTask.error.toString())
            }
            return
        }
        p("Host.onLoad(), launchCount=${LaunchOptions.getLaunchCount()}, this=$this")
        // The main-thread assertion comes after the error check, so a failed load is handled
        // before it.
        ThreadUtil.assertMainThread()
        if (traceLoad) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        System.currentTimeMillis()
        TimeUtils.timezoneOffset = AdvancedOptions.getTimeOffset()
        val versionCode = AppInfo.getVersionCode()
        val lastVersionCode = LaunchOptions.getLastVersionCode()
        // -1 means the current version code is unknown, so nothing is stored. Going from a stored
        // 700 to 701 stores 701 and resets the remote config timestamp; on a first launch, with a
        // stored -1, the code is saved without a reset.
        if (versionCode != -1L && versionCode != lastVersionCode.toLong()) {
            LaunchOptions.setLastVersionCode(versionCode.toInt())
            if (lastVersionCode != -1) {
                YoRemoteConfig.resetLastDownloadAttemptTimestamp()
            }
        }
        if (RuntimeFlags.isDebug) {
            StrictModeInitializer.init(application)
        }
        // Only debug builds outside one store type request the messaging token; a failure is
        // logged as severe except on test devices.
        if (RuntimeFlags.isDebug && BuildInfo.store != StoreType.HUAWEI) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask ->
                if (!tokenTask.isSuccessful) {
                    if (!DeviceUtils.isTestDevice()) {
                        severe("Firebase.getInstanceId failed")
                    }
                    return@addOnCompleteListener
                }
                p("Firebase token received")
            }
        }
        // A failure to set the user property is reported and does not stop loading.
        try {
            AnalyticsManager.setUserProperty("subscription_powered", StringUtil.formatBoolean(YoModel.licenseManager.isSubscriptionPowered))
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        p("isNativeCrashDevice=" + false)
        StageSettings.isEnabled = true
        LandscapeInfoCollection.get("com.yowindow.station").manifest.coverId = "station_promo_512"
        LandscapeInfoCollection.get("com.yowindow.ocean").manifest.coverId = "ocean_promo_512"
        val session = SessionController()
        session.start()
        sessionController = session
        val locationManager = model.getLocationManager()
        filesPurgeController = AppDataPurger()
        val yoModel = YoModel
        // The options and save listeners are attached before the save watcher starts, so the first
        // save finish is not missed.
        yoModel.options.onChange.addListener(onOptionsChange)
        yoModel.saveWatcher.onOptionsSaveFinish.add(onSaveFinish)
        yoModel.saveWatcher.start()
        // Sets the initial service id that onOptionsChange later compares against.
        geoLocationServiceId = GeoLocationOptions.getServiceId() ?: LocationServices.getDefaultServiceId()
        val service = factory.createGeoLocationService(application, geoLocationServiceId)
        locationManager.geoLocationWatcher.setLocationService(service)
        // Reported as displayed only when the notification is supported, enabled in the options
        // and allowed by the system notification settings.
        val isTemperatureNotificationDisplayed = TemperatureNotificationOptions.isSupported() &&
            TemperatureNotificationOptions.option.isEnabled &&
            NotificationManagerCompat.from(AppContext.getContext()).areNotificationsEnabled()
        val params = HashMap<String, String>()
        params["displayed"] = StringUtil.formatBoolean(isTemperatureNotificationDisplayed)
        AnalyticsManager.logEvent("temperature_notification", params)
        locationManager.applySelection("#home", true)
        weatherDownloadWorksController = WeatherDownloadWorksController()
        if (BuildInfo.isMonetized()) {
            yoModel.licenseManager.billingModel = YoModel.billingModel
        }
        // YoModel starts before the host model.
        YoModel.start()
        model.start()
        if (RuntimeFlags.isTestMode) {
            runDebugChecks()
        }
        widgetSelectionControllerHolder = HomeViewModel()
        mainWidgetController = WidgetHost(application)
        myLandscapServerController.start()
        val maintenance = MaintenanceController()
        maintenance.start()
        maintenanceController = maintenance
        val statusBarController = LandscapeNotificationController(application)
        // With workers disabled, the status bar controller is created but not started; it is still
        // assigned so its reference exists.
        if (!WorkFlags.disableWorkers) {
            statusBarController.start()
        }
        statusBarNotificationController = statusBarController
        alarmController = AlarmController()
        val rainController = RainNotificationController(application)
        // With workers disabled, pending rain work is cancelled instead of started, yet the
        // lateinit field is still assigned.
        if (WorkFlags.disableWorkers) {
            RainWeatherUpdateWorker.cancel(application)
        } else {
            rainController.start()
        }
        rainNotificationController = rainController
        val temperatureController = TemperatureLeapNotificationController(application)
        // All WorkManager work tagged "temperature_change_check" is cancelled when workers are
        // disabled; otherwise the controller schedules its own.
        if (WorkFlags.disableWorkers) {
            WorkManager.getInstance(application).cancelAllWorkByTag("temperature_change_check")
        } else {
            temperatureController.start()
        }
        temperatureLeapNotificationController = temperatureController
        val reminder = ReminderController()
        // Restricted apps keep an unstarted reminder controller.
        if (!AppInfo.isRestricted()) {
            reminder.start()
        }
        reminderController = reminder
        // Deferred one main-thread turn and skipped when a resource failure was recorded, so
        // services, weather downloads and widget restore start only for a usable load.
        Clock.getMainThreadController().post {
            if (AppContext.loadFailedReason != null) {
                return@post
            }
            serviceController?.start()
            weatherDownloadWorksController.start()
            mainWidgetController.restore()
        }
        if (traceLoad) {
            Debug.stopMethodTracing()
        }
        // Advertising is set up last, after every controller above exists.
        initAdvertising()
    }

    /**
     * Returns the name of the first resource that could not be loaded, or null when all are present.
     */
    private fun checkResources(): String? {
        var resourceName = "settings"
        val temperatureIcon: Drawable? = try {
            if (ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings"
            }
            resourceName = "ic_yowindow"
            if (ContextCompat.getDrawable(application, IconResources.appIcon) == null) {
                return "ic_yowindow"
            }
            resourceName = "weatherIcon"
            if (ContextCompat.getDrawable(application, IconResources.weatherIcon) == null) {
                return "weatherIcon"
            }
            resourceName = "temperatureIcon"
            ContextCompat.getDrawable(application, R.drawable.t0)
        } catch (e: Exception) {
            return resourceName
        }
        if (temperatureIcon == null) {
            return "temperatureIcon"
        }
        // getIdentifier returns 0 when no raw resource has that name, which is reported as
        // "uiAtlas".
        return if (context.resources.getIdentifier("xhdpi_ui_bin", "raw", context.packageName) == 0) "uiAtlas" else null
    }

    /**
     * Returns an exception if Float.isNaN does not recognise NaN; onCreate stores it as
     * startupError and skips init.
     */
    private fun checkNaN(): Exception? {
        if (!java.lang.Float.isNaN(Float.NaN)) {
            return RuntimeException("NaN test failed")
        }
        return null
    }

    /**
     * Called from loadData only in test mode.
     */
    private fun runDebugChecks() {
        checkModel()
    }

    private fun checkModel() {
        val model = YoModel
    }

    /** The load task hands over the location cache sync once the model has loaded. */
    internal fun attachLocationCache(sync: LocationCacheSync) {
        sync.start()
        sync.purgeUnusedLocations()
    }

    /** The widgets' controllers; made once the model has loaded, restored a main-thread turn later. */
    lateinit var mainWidgetController: WidgetHost
        /**
         * Reading it before loadData throws UninitializedPropertyAccessException.
         */
        private set

    val widgetSelectionController: HomeViewModel
        get() = checkNotNull(widgetSelectionControllerHolder) { "widgetSelectionController" }

    val ongoingNotificationController: OngoingNotificationController?
        get() = myOngoingNotificationServiceController

    fun getActivityCallbacks(): ActivityLifecycleTracker {
        // Throws IllegalStateException until init has created the tracker.
        return checkNotNull(activityLifecycleMonitor) { "activityLifecycleMonitor" }
    }

    fun getMyOngoingNotificationServiceController(): OngoingNotificationController? {
        return myOngoingNotificationServiceController
    }

    fun getPurchaseListener(): PurchaseController.Listener? {
        return null
    }

    fun getPauseDuration(): Long {
        return ourLastAppActiveTime
    }

    /** The model for callers that read it as getModel() (Java callers among them). */
    fun getModel(): HostModel {
        return model
    }

    /**
     * init calls this with a fresh HostModel; the value is logged before and after assignment.
     */
    fun initModel(model: HostModel) {
        p("Host.init(), model=$model")
        this.model = model
        p("Host.init(), myModel=${this.model}, this=$this")
    }

    /**
     * Order matters here: the instance and application come first, then analytics and the crash
     * reporter are set before context setup so later failures can be reported. initBuild runs
     * before startTimeMs, and init runs only when the NaN check passes.
     */
    fun onCreate(application: YoWindowApplication) {
        isCreated = true
        ourInstance = this
        this.application = application
        RuntimeFlags.isTestMode = false
        analytics = factory.createAnalytics()
        AnalyticsManager.setAnalytics(analytics)
        crashlytics = factory.createCrashReporter()
        ErrorReporter.setCrashReporter(crashlytics)
        AppContext.init("yo.app", application)
        SystemContext.initialize("yo.app", application)
        initBuild()
        startTimeMs = System.currentTimeMillis()
        if (traceStartup) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 83886080)
        }
        startupError = checkNaN()
        if (startupError == null) {
            init()
        }
    }

    /**
     * False before load is first called and while the task is running; true only once the single
     * task reports finished.
     */
    fun isLoaded(): Boolean {
        val task = loadTask
        return task != null && task.isFinished
    }

    /** isLoaded under the name the services read. */
    val isLoadFinished: Boolean
        get() = isLoaded()

    fun hasResumedActivities(): Boolean {
        return resumeCount != 0
    }

    /**
     * One configuration change can update the locale, the orientation and night mode, and each is
     * compared with its stored value independently.
     */
    fun onOrientationChange(newConfig: Configuration) {
        p("Host", "onConfigurationChanged")
        val locale = newConfig.locale
        val localeId = LocaleManager.buildLocale(locale.language, locale.country)
        // changeLocale runs only when the built locale id differs from the current locale name.
        if (LocaleManager.getLocaleName() != localeId) {
            changeLocale(localeId)
        }

        // The new orientation is stored before listeners run, so a listener that reads the host
        // sees the updated value.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation
            for (listener in orientationListeners) {
                listener.onOrientationChange(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            }
        }

        // For example, a stored uiMode with the night bit set and a new configuration that is not
        // night logs "nightModeChanged: false", stores the new uiMode, and emits onFavoriteApp.
        val oldNightMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        if (oldNightMode != ThemeUtil.isNightMode(newConfig)) {
            p("Host", "nightModeChanged: ${!oldNightMode}")
            uiMode = newConfig.uiMode
            myLandscapServerController.onNightModeChange()
            onFavoriteApp.emit()
        }
    }

    fun removeOrientationListener(listener: OrientationListener) {
        orientationListeners.remove(listener)
    }

    /**
     * Main-thread only. The first call creates and starts the task; if it has already finished,
     * onReady runs synchronously before returning. Otherwise onReady is queued with once, so two
     * calls made before the finish each get their callback once.
     */
    fun load(onReady: ReadyCallback?): HostLoadTask {
        ThreadUtil.assertMainThread()
        var task = loadTask
        if (task == null) {
            task = HostLoadTask()
            loadTask = task
            task.onFinishCallback = TaskFinishListener()
            task.start()
        }
        if (task.isFinished) {
            onReady?.run()
            return task
        }
        if (onReady != null) {
            task.onFinishSignal.once {
                onReady.run()
            }
        }
        // A task created above was already started, so this start applies only to an existing task
        // that has not started yet.
        if (!task.isStarted) {
            task.start()
        }
        return task
    }

    fun addOrientationListener(listener: OrientationListener) {
        orientationListeners.add(listener)
    }

    fun onActivityPause(isConfigurationChange: Boolean) {
        // The active time is recorded only for configuration-change pauses.
        if (isConfigurationChange) {
            ourLastAppActiveTime = TimeUtils.getCurrentTime()
        }
        // Decrementing before the comparison makes onPause fire on the pause that takes the count
        // back to zero.
        if (--resumeCount == 0) {
            onPause.emit()
        }
    }

    fun onActivityResume() {
        ++resumeCount
    }

    fun resume() {
        // Repeated resume calls have no effect once the host is running.
        if (!isPaused) {
            return
        }
        isPaused = false
    }

    fun pause() {
        // Repeated pause calls have no effect once the host is paused.
        if (isPaused) {
            return
        }
        isPaused = true
    }

    /**
     * Returns the application stored by onCreate, so it throws
     * UninitializedPropertyAccessException before then; checkResources uses it for its
     * raw-resource lookup.
     */
    val context: Context
        get() = application
}
