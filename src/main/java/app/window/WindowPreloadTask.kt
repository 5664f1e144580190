/*
 * Loads the app model, picks the first location and loads the UI atlases and the landscape, then
 * reports the end of preload to the window. doInit waits on the model's async load task, then
 * resolveInitialLocation picks a location from the input, the current selection or a fallback
 * task; every path ends in loadLandscapeForLocation. setupWindowContent builds the root view and
 * wait screen and fills glPreloadTask with the texture group, the UI atlas task and a NoopTask
 * that stays open until the location is selected. The two paths meet in onLocationKnown, which
 * selects the location on the main thread; finishLandscapeSelection then adds the landscape task
 * to glPreloadTask. A launch-stuck timer logs an exception if preload runs too long.
 */
package app.window

import app.location2.GeoLocationRequestTask
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.LocationInfoLoadTask
import app.location2.Location2
import app.time.DelayTimer
import app.time.TimeUtils
import app.waitscreen.WaitScreenController
import app.landscape.effects.AtlasLoader
import app.landscape.effects.SkinFactory
import landscape4.LandscapeContext
import device.DeviceInfo
import xd.YoGlView
import landscape2.Landscape
import landscape2.LandscapeTask
import landscape2.LandscapeTaskFactory
import app.analytics.Analytics2
import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.SingleTaskRunner
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.UiAtlasManager
import runtime.Clock
import debug.DebugFlags
import startup.Bootstrap
import landscape.UiAtlasLocator
import app.time2.NameHashes
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.options.PelsaLixOptions

/**
 * Subclasses supply the fallback location task and the root view; onPreloadReady is a hook called
 * right after the initial location is picked.
 */
abstract class WindowPreloadTask(val window: AppWindow) : CompositeTask() {
    /**
     * Created in doInit, so it must not be touched before that; startWindow, stopWindow,
     * onFirstLocationKnown2 and doFinish restart or stop it.
     */
    lateinit var launchStuckTimer: DelayTimer

    lateinit var uiAtlasTask: AtlasLoader

    /**
     * Started in setupWindowContent and marked done only in finishLandscapeSelection, so
     * glPreloadTask stays open until the location is selected and the landscape task has been
     * added.
     */
    private lateinit var glWaitLocationSelection: NoopTask
    lateinit var locationId: String
    /**
     * The last task made by loadLandscape; getLandscape throws while this is null.
     */
    private var landscapeLoadTask: LandscapeTask? = null
    lateinit var landscapeId: String

    /**
     * Set by loadLandscapeForLocation, so that setupWindowContent can run onLocationKnown itself
     * if the location was resolved before the view existed.
     */
    private var loadLandscapeStarted = false
    /**
     * A new NoopTask for each loadLandscapeForLocation call; the landscape finish callback marks
     * the current one done on the main thread.
     */
    protected lateinit var mainLoadLandscapeTask: NoopTask
    fun setContextReadyCallback(value: ((LandscapeContext) -> Unit)?) {
        contextReadyCallback = value
    }

    /**
     * Invoked once in setupWindowContent, right after landscapeContext is built, so it must be set
     * before that call to have any effect.
     */
    private var contextReadyCallback: ((LandscapeContext) -> Unit)? = null
    lateinit var landscapeContext: LandscapeContext

    private lateinit var glPreloadTask: CompositeTask
    private var windowStarted = false
    protected fun setWindowStarted(value: Boolean) {
        windowStarted = value
    }

    /**
     * Guards onLocationKnown: a second call is logged as an exception instead of selecting the
     * location again.
     */
    private var locationKnownHandled = false
    private val uiLoadFinishListener = object : Task2.FinishCallback {
        // startAppStage runs only while this task is unfinished and the atlas load was neither
        // cancelled nor failed.
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (isFinished() || task.isCancelled() || task.error != null) {
                print("glOnUiLoadFinish() skipped")
            } else {
                startAppStage()
            }
        }
    }
    private val locationInfoListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            // Unsubscribes first, so a repeated finish signal cannot load the landscape twice.
            task.onFinishSignal.unsubscribe(this)
            // On cancel or error it falls back to the manager's current selection, which
            // requestLocationInfo has already set to the requested id.
            if (task.isCancelled() || task.error != null) {
                val selectedId = locationManager.selectedLocationId
                loadLandscapeForLocation(selectedId)
                return
            }
            val locationInfo = task.getLocationInfo() ?: throw IllegalStateException("Required value was null.")
            val id = locationInfo.id
            // The loaded info's id is selected; it may differ from the id that was requested.
            locationManager.selectLocation(id)
            loadLandscapeForLocation(id)
        }
    }
    private val geoLocationListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val locationManager = YoModel.locationManager
            // The service is restarted before the cancel check, because createGeoLocationTask
            // stopped it before the request.
            locationManager.geoLocationWatcher.startLocationService()
            val task = value.task as GeoLocationRequestTask
            if (task.isCancelled()) {
                return
            }
            print("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=${locationManager.isGeoLocationAvailable}, locationManager.fixedHome=${locationManager.getFixedHomeId()}, locationInfo...\n${task.location}")
            // Geo-location is turned on only when there is no fixed home.
            locationManager.setGeoLocationOn(!locationManager.hasFixedHome())
            locationManager.updateGeoLocationWatching()
            this@WindowPreloadTask.onFirstLocationKnown2(task.location)
        }
    }

    /**
     * Builds the main UI atlas loader at the default DPI and nests the tutorial atlas load inside
     * it as a child.
     */
    private fun createUiAtlasTask(): AtlasLoader {
        val stageNode = window.glView.getStageNode()
        val assetFolder = UiAtlasLocator.pngLocator(UiAtlasManager.defaultDpi)
        val atlasName = UiAtlasLocator.binLocator(UiAtlasManager.defaultDpi)
        return AtlasLoader(stageNode, assetFolder, atlasName).also { task ->
            task.setName("App.uiLoadTask")
            TextureAtlasLoadTask(stageNode, "ui/tutorial", 2).also { atlasTask ->
                atlasTask.setOnFinishCallbackFun {
                    // window.pixiStage is set only when the tutorial atlas succeeds; on failure it
                    // is left as it was.
                    if (atlasTask.isSuccess()) {
                        window.pixiStage = atlasTask.atlas
                    }
                }
                task.add(atlasTask)
            }
        }
    }

    /**
     * Precondition: the provider's location info must already be loaded; otherwise it throws with
     * both ids in the message.
     */
    private fun finishLandscapeSelection() {
        val provider = window.getProvider()
        if (provider.location.info == null) {
            throw RuntimeException("LocationInfo is null, locationId=${provider.location.id}, resolvedLocationId=${provider.location.resolvedId}")
        }
        val pauseCount = window.pauseCount
        val context = landscapeContext
        // Enabled only when setting 4 is on, the context supports it, pauseCount is neither 2 nor
        // 3, and neither debug restriction flag is set.
        context.pelsaLixModel.isEnabled = (context.model.settings.isEnabled(4) && context.isPelsaLixSupported() && pauseCount != 3 && pauseCount != 2 && !DebugFlags.isRestrictedDevice && !DebugFlags.isRestrictedBuild)
        // markSuccess is false here, so landscapeLoadSucceeded stays false for this load whatever
        // its outcome.
        loadLandscape(landscapeId, false)
        // Done only after the landscape task is in glPreloadTask, so the group cannot finish
        // between the two steps.
        glWaitLocationSelection.done()
    }

    private fun onLocationKnown() {
        // Returns quietly after finish; the other late callbacks use the same check.
        if (isFinished()) {
            return
        }
        if (locationKnownHandled) {
            Logger.logException(IllegalStateException("glOnLocationKnown() is already called"))
        } else {
            locationKnownHandled = true
            val waitPage = window.glView.waitScreenController.getView().waitPage
            if (waitPage != null) {
                // The wait page exists only after startAppStage, so before that nothing is told to
                // wait.
                waitPage.waitForTask(locationId)
            }
            // The selection is made on the main thread (Location3.select checks it, as the
            // landscape repository does); its callback comes back to this, the GL thread.
            Clock.mainThread().run {
                // A native landscape id with no entry in the collection is replaced by the default
                // landscape before selection.
                if (NativeLandscapeIds.isNative(landscapeId)) {
                    val info = LandscapeInfoCollection.getOrNull(landscapeId)
                    if (info == null) {
                        landscapeId = YoModel.landscapeManager.defaultLandscapeId
                    }
                }
                window.getProvider().location.select(locationId) {
                    if (!isFinished()) finishLandscapeSelection()
                }
            }
        }
    }

    /**
     * Runs after the UI atlas has loaded; it installs the atlas and skin, shows the wait page and
     * schedules the current thread's task queue.
     */
    private fun startAppStage() {
        val glView = window.glView
        val waitScreen = glView.waitScreenController.getView()
        if (uiAtlasTask.isCancelled()) {
            return
        }
        val atlas = uiAtlasTask.uiAtlas
        val stage = glView.stage
        stage.setStageInfo(atlas)
        val layoutManager = stage.manager
        layoutManager.layout = SkinFactory(layoutManager)
        val waitPage = waitScreen.getOrCreateWaitPage()
        // The UI may finish loading before any location is picked; the isInitialized check avoids
        // reading an unset lateinit.
        if (this::locationId.isInitialized) {
            waitPage.waitForTask(locationId)
        }
        waitScreen.setPage(waitPage)
        // Throws if the calling thread has no Clock.
        val clock = Clock.currentThread() ?: throw IllegalStateException("Required value was null.")
        clock.taskQueue.scheduleApply()
        stage.applyColor(0)
        // After a render-thread turn the main thread refreshes the native UI, but only if the
        // window reports it is not ready yet.
        glView.getStageNode().runOnRenderThread {
            Clock.mainThread().post {
                if (!window.isNativeReady()) {
                    window.nativeUi.refresh()
                }
            }
        }
    }

    /**
     * The order matters: the view must exist before the atlas task, which needs its stage node;
     * the context must exist before the callback; and the finish listener must be set before the
     * atlas task joins glPreloadTask.
     */
    fun setupWindowContent() {
        window.setContentStarted(true)
        window.glView = createRootView(window.clientId)
        val glView = window.glView
        val stage = glView.stage
        stage.setName("App stage")
        stage.applyColor(1146545)
        uiAtlasTask = createUiAtlasTask()
        landscapeContext = LandscapeContext(window.glView.stage.renderer, window.getProvider().momentModel, window.soundManager)
        landscapeContext.setLayer(uiAtlasTask)
        landscapeContext.pelsaLix = PelsaLixModel(PelsaLixOptions.jsonString)
        contextReadyCallback?.invoke(landscapeContext)
        Bootstrap.initialize()
        val controller = WaitScreenController(glView.getStageNode())
        controller.name = "WaitScreenController.App"
        glView.waitScreenController = controller
        val view = controller.getView()
        view.setBottomInset(window.surfaceHeight)
        stage.addChild(view)
        view.setVisible(true)
        controller.attach()
        glPreloadTask = CompositeTask()
        glPreloadTask.setName("glPreloadTask")
        glPreloadTask.add(stage.textureRepo.taskGroup)
        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)
        glWaitLocationSelection = NoopTask()
        glWaitLocationSelection.setName("glLocationSelectedTask")
        glPreloadTask.add(glWaitLocationSelection)
        // Started at once and left running; finishLandscapeSelection completes it.
        glWaitLocationSelection.start()
        // Once the atlases and the landscape are in, the view builds its screen on the stage,
        // before the window hears that the preload finished.
        glPreloadTask.setOnFinishCallbackFun { if (glPreloadTask.isSuccess) glView.preload(this) }
        add(glPreloadTask)
        // If the location was resolved before the view existed, the step skipped then runs here.
        if (loadLandscapeStarted) {
            onLocationKnown()
        }
    }

    /**
     * Receives the location from the geo task or the fallback path (possibly null) and always
     * continues with "#home".
     */
    fun onFirstLocationKnown2(info: LocationInfo?) {
        if (isFinished()) {
            return
        }
        // The stuck timer restarts here unless it is already running or the window has already
        // completed preload.
        if (!launchStuckTimer.isRunning() && !window.isPreloadCompleted) {
            print("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager
        val locationText = if (info == null) "info=null" else "location: ${info.name}, id=${info.id}"
        print("onFirstLocationKnown(), $locationText")
        locationManager.applyLocationInfo(info)
        locationManager.pulseWorker()
        val analytics = Analytics2
        analytics.logEvent("on_first_location_known", null)
        // "found" is decided by whether a fixed home id exists, not by whether info is null.
        val resultEvent = if (locationManager.getFixedHomeId() != null) "geo_location_found" else "geo_location_not_found"
        analytics.logEvent(resultEvent, null)
        analytics.logEvent("geo_location_result", hashMapOf("found" to NameHashes.fromBoolean(locationManager.getFixedHomeId() != null)))
        analytics.logEvent("geo_location_enabled", hashMapOf("result" to NameHashes.fromBoolean(locationManager.isGeoLocationEnabled)))
        loadLandscapeForLocation("#home")
    }

    /**
     * Precedence: a location id from the window's input wins; otherwise the stored selection is
     * used, forced to "#home" when pauseCount is 2.
     */
    private fun pickInitialLocation() {
        val locationManager = YoModel.locationManager
        val requestedLocation = window.inputParser?.locationId
        if (requestedLocation != null) {
            requestLocationInfo(requestedLocation)
            return
        }
        if (window.pauseCount == 2) {
            locationManager.applySelection("#home", true)
        }
        val selectedId = locationManager.selectedLocationId
        // "#home" with no fixed home cannot be resolved yet, so detection starts via
        // onLocationMissing.
        if ("#home" == selectedId && locationManager.getFixedHomeId() == null) {
            onLocationMissing()
        } else {
            loadLandscapeForLocation(selectedId)
        }
    }

    private fun requestLocationInfo(locationId: String) {
        val locationManager = YoModel.locationManager
        // The id must resolve; a null result throws.
        val resolvedId = locationManager.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        locationManager.applySelection(locationId, "#home" == locationId)
        locationManager.pulseWorker()
        // Cached info skips the load and goes straight to the landscape.
        if (LocationCache.findInfo(resolvedId) != null) {
            loadLandscapeForLocation(locationId)
            return
        }
        val request = Location2(resolvedId)
        request.label = "app"
        val task = LocationInfoLoadTask(request)
        // The listener takes over once the load task finishes, successfully or not.
        task.onFinishSignal.addListener(locationInfoListener)
        add(task, true)
    }

    private fun resolveInitialLocation() {
        pickInitialLocation()
        // Called right after picking, even while a location info load or a geo task may still be
        // running.
        onPreloadReady()
    }

    protected fun onLocationMissing() {
        val locationManager = YoModel.locationManager
        print("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.ipLocation)
        // IP detection starts only when no IP location is known and no location task is running;
        // the IP task joins this composite only when pauseCount is 3 and it is still running.
        if (locationManager.ipLocation == null && !locationManager.isLocationTaskRunning()) {
            val ipTask = locationManager.detectIpLocation()
            if (window.pauseCount == 3 && ipTask.isRunning()) {
                add(ipTask, true)
            }
        }
        val geoTask = createFallbackLocationTask()
        // With no fallback task, preload continues at once with null info.
        if (geoTask == null) {
            onFirstLocationKnown2(null)
        } else {
            add(geoTask, true)
        }
    }

    protected fun loadLandscapeForLocation(locationId: String) {
        // Clears the main-thread queue, dropping posts that are still pending there.
        Clock.mainThread().clear()
        this.locationId = locationId
        val lastExitTime = AppOptions.getLastExitTime()
        // After more than two minutes away the home location is shown again
        if (lastExitTime != 0L && TimeUtils.now() - lastExitTime > 120000L) {
            this.locationId = "#home"
            val locationManager = YoModel.locationManager
            // "#home" is stored as the selection, matching this.locationId.
            locationManager.applySelection("#home", true)
            locationManager.pulseWorker()
        }
        loadLandscapeStarted = true
        mainLoadLandscapeTask = NoopTask()
        mainLoadLandscapeTask.setName("Load Landscape watcher")
        // A new watcher is made and added on each call; restart is allowed on it.
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        if (landscapeId == "#random") {
            // For "#random" the random controller is updated before the id is resolved to a
            // concrete landscape.
            landscapeManager.randomController.seeCurrent()
        }
        this.landscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        // If the window is loaded, onLocationKnown is posted to the GL thread; if not,
        // setupWindowContent runs it later through loadLandscapeStarted.
        if (window.isWindowLoaded) {
            window.glThreadController.post {
                if (!isFinished()) {
                    onLocationKnown()
                }
            }
        }
    }

    /**
     * Clears the GL thread queue, then adds the landscape task to glPreloadTask, which must still
     * be running or check throws IllegalStateException.
     */
    fun loadLandscape(landscapeId: String, markSuccess: Boolean) {
        window.glThreadController.clear()
        val task = LandscapeTaskFactory.create(landscapeContext, landscapeId)
        val listener = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val error = task.error
                if (error != null) {
                    severe("$landscapeId, Landscape load error: ${error.internalMessage}")
                }
                // True only when the caller asked for it and the task succeeded.
                landscapeContext.landscapeLoadSucceeded = markSuccess && task.isSuccess()
                Clock.mainThread().post {
                    if (isFinished()) {
                        return@post
                    }
                    // Reads the field when the post runs, so it completes the latest watcher,
                    // skipping it if that watcher was cancelled.
                    if (!mainLoadLandscapeTask.isCancelled()) {
                        mainLoadLandscapeTask.done()
                    }
                }
                task.dispose()
            }
        }
        task.onFinishCallback = listener
        landscapeLoadTask = task
        check(glPreloadTask.isRunning())
        glPreloadTask.add(task, true)
    }

    protected fun createGeoLocationTask(): Task2 {
        val monitor = YoModel.locationManager.geoLocationWatcher
        // The service stops for the duration of the request; geoLocationListener restarts it.
        monitor.stopLocationService()
        val task = GeoLocationRequestTask(monitor)
        task.autoDetect = true
        task.onFinishSignal.once(geoLocationListener)
        task.timeoutMs = 5000L
        // The timeout is 5000 ms, or 20000 ms when pauseCount is 3.
        if (window.pauseCount == 3) {
            task.timeoutMs = 20000L
        }
        return task
    }

    protected open fun onPreloadReady() {}

    fun startWindow() {
        print("PreloadTask.windowStart()")
        // The timer restarts only while windowStarted is false.
        if (!windowStarted) {
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }
    }

    fun stopWindow() {
        print("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        print("PreloadTask.doFinish()")
        // The timer is stopped only if this task was started; the window is notified in every
        // case.
        if (isStarted()) {
            launchStuckTimer.stop()
        }
        window.onPreloadFinish()
    }

    override fun doInit() {
        super.doInit()
        val role = window.pauseCount
        print("YoWindowPreloadTask.doInit(), role=$role")
        // A single delay of 25000 ms in debug builds and 60000 ms otherwise; on tick it logs this
        // task's state and a "Launch stuck" exception unless the device is excluded or crash
        // reports are skipped.
        val timer = DelayTimer(if (DebugFlags.isDebugBuild) 25000L else 60000L, 1)
        timer.tickEvent.once(object : ObjectEventListener<DelayTimer> {
            override fun onEvent(value: DelayTimer) {
                val finished = this@WindowPreloadTask.isFinished()
                print("YoWindowPreloadTask=${this@WindowPreloadTask}, .isFinshed=$finished")
                timer.tickEvent.unsubscribe(this)
                val model = DeviceInfo.model
                val deviceName = DeviceInfo.deviceName()
                if (model != "TrendMicro" && deviceName != "vivo X9" && !DebugFlags.skipCrashReports) {
                    Logger.setBoolKey("preloadTask.isFinished", isFinished())
                    Logger.setBoolKey("preloadTask.isCancelled", isCancelled())
                    Logger.putString("preloadTask.error", error?.toString())
                    Logger.logException(IllegalStateException("Launch stuck"))
                }
            }
        })
        // Not started when the window already completed preload, though it is still stored for
        // later restarts.
        if (!window.isPreloadCompleted) {
            timer.start()
        }
        launchStuckTimer = timer
        // Throws if the model has no async load task; once that task finishes, initial location
        // resolution begins.
        val loadTask = checkNotNull(YoModel.buildAsyncAccess().task)
        val loadWatcher = SingleTaskRunner(loadTask)
        loadWatcher.setOnFinishCallbackFun {
            resolveInitialLocation()
        }
        add(loadWatcher)
    }

    override fun doStart() {
        super.doStart()
        if (AppWindow.logEnabled) {
            print("Window.preload(), role=${window.pauseCount}")
        }
        // A second start only logs an exception; the preload-started flag is set on the first
        // start only.
        if (window.isPreloadStarted()) {
            Logger.logException(IllegalStateException("startPreload() started for the second time, skipped"))
        } else {
            window.setPreloadStarted(true)
        }
    }

    fun getLandscape(): Landscape {
        // Throws until loadLandscape has created a task.
        val task = landscapeLoadTask ?: throw IllegalStateException("Required value was null.")
        return task.landscape
    }

    /**
     * Returning null makes onLocationMissing continue at once with null location info.
     */
    protected abstract fun createFallbackLocationTask(): Task2?
    protected abstract fun createRootView(clientId: String): YoGlView
}
