/*
 * Coordinates wallpaper startup as a composite task that stays open until the host model has
 * loaded, the GL surface exists and a nested preload composite has finished. The host-model
 * callback and onGLSurfaceCreated can arrive in either order. Each one checks the hostReady and
 * glAfterHostReadyCalled flags, so glAfterHostReady2 runs once, on the GL thread. The location id
 * comes either straight from a known geolocation or later from a geolocation request task, and
 * pendingLocationId carries it between the main and GL threads. When the preload composite
 * finishes, the atlas goes to YoStage, the loaded landscape is kept and the engine starts it.
 */
package yo.wallpaper

import app.host.Host
import app.settings2.WallpaperOptions
import app.landscape.effects.SkinFactory
import app.time.TimeUtils
import app.waitscreen.WaitPage
import device.DeviceInfo
import runtime.Clock
import app.time2.NameHashes
import landscape.YoStage
import landscape.UiAtlasLocator
import landscape2.Landscape
import landscape2.LandscapeTask
import landscape2.LandscapeTaskFactory
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.thread.ThreadControllerRegistry
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.UiAtlasManager
import rs.lib.mp.pixi.DobContext
import app.analytics.Analytics2
import app.analytics.Logger
import app.location2.GeoLocationRequestTask
import yo.lib.mp.model.YoModel

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine) : CompositeTask() {
    /**
     * Started in doInit and marked done at the end of onHostReady, so this composite cannot finish
     * before the host model is loaded.
     */
    private lateinit var hostReadyTask: NoopTask
    private var preloadTask: CompositeTask? = null
    private var uiAtlasTask: UiAtlasManager? = null
    private var glReadyTask: NoopTask? = null
    private var locationTask: NoopTask? = null
    private var landscapeTask: LandscapeTask? = null
    /**
     * Marked done and set to null by the first onGLSurfaceCreated, so a null value also means the
     * surface has already been created.
     */
    private var surfaceTask: Task2? = null
    private var hostReady: Boolean = false
    private var glAfterHostReadyCalled: Boolean = false
    /**
     * Last location id passed to onLocationKnown; an id equal to it is not dispatched to the GL
     * thread again.
     */
    private var pendingLocationId: String? = null
    /**
     * Resolved in onLocationKnown and required by preloadLandscape, which raises an error if it is
     * still null.
     */
    private var preloadLandscapeId: String? = null
    var landscape: Landscape? = null

    /**
     * On cancellation, clearing glReadyTask stops glOnLocationKnownDeferred from adding work to
     * the preload, and the landscape task is cancelled on the GL thread only if the renderer was
     * initialized.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (isCancelled()) {
            glReadyTask = null
            if (engine.view.renderer.isInitialized()) {
                engine.glThreadController.post {
                    cancelLandscapeTask()
                }
            }
        }
    }

    /**
     * Both NoopTasks are started and added, so this composite finishes only after each one has
     * called done().
     */
    override fun doInit() {
        print("WallpaperPreloadTask.doInit(), engine=${engine}")

        // Finished once the host model is loaded
        hostReadyTask = NoopTask().also {
            add(it)
        }

        surfaceTask = NoopTask().apply {
            setName("Surface Created")
            start()
        }.also {
            add(it)
        }

        hostReadyTask.start()
        Host.shared.loadModelAsync {
            // A host model that finishes loading after cancellation is ignored.
            if (isCancelled()) return@loadModelAsync
            onHostReady()
        }
    }


    /**
     * Only the first call goes ahead. The pendingLocationId known at this moment is captured for
     * the GL thread; if the host is not ready yet, onGlSurfaceReady does nothing and onHostReady
     * takes over later.
     */
    fun onGLSurfaceCreated() {
        if (surfaceTask == null) {
            severe("App.onGLSurfaceCreated() called for the second time")
        } else {
            if (isCancelled()) {
                return
            }
            surfaceTask?.done()
            surfaceTask = null
            val k1 = pendingLocationId
            engine.glThreadController.post {
                onGlSurfaceReady(k1)
            }
        }
    }


    /**
     * Callers check glAfterHostReadyCalled first, so the throw only catches a broken guard. The
     * stage is initialized before glPreload builds tasks that depend on it.
     */
    private fun glAfterHostReady2(locationId: String?) {
        print("Wallpaper.glAfterHostReady()")
        if (glAfterHostReadyCalled) throw IllegalStateException("glAfterHostReady() called for the second time")
        glAfterHostReadyCalled = true
        engine.initializeStage()
        glPreload(locationId)
    }

    /**
     * The started NoopTask holds the preload composite open until the landscape load callback in
     * preloadLandscape marks it done. checkNotNull requires glPreload to have run already.
     */
    private fun glOnLocationKnown(locationId: String?) {
        print("Wallpaper.glOnLocationKnown(), locationId=$locationId, isPreview=${engine.isPreview()}")
        if (engine.destroyed) {
            return
        }
        val locationTask = NoopTask().apply { start() }
        checkNotNull(preloadTask).add(locationTask)
        this.locationTask = locationTask
        Clock.executor().post {
            selectLocation(locationId)
        }

    }


    /**
     * Runs on the Clock executor; a null id fails checkNotNull here.
     */
    private fun selectLocation(locationId: String?) {
        if (engine.destroyed) {
            return
        }
        print("Wallpaper, selecting location, locationId=$locationId, isPreview=${engine.isPreview()}")
        engine.glModel.location.select(checkNotNull(locationId)) {
            onLocationSelected()
        }
    }

    private fun onLocationSelected() {
        if (engine.destroyed) {
            return
        }
        finishGlPreload()
    }


    /**
     * Builds the nested preload composite: UI atlas, a glReadyTask finished by finishGlPreload,
     * the texture group, and the location step. Without a location id, a geolocation request is
     * set up on the Clock executor instead.
     */
    private fun glPreload(locationId: String?) {
        print("Wallpaper.glPreload()")

        val renderer = engine.view.renderer

        val preloadTask: CompositeTask = CompositeTask().also {
            this.preloadTask = it
        }
        val dpi = UiAtlasManager.defaultDpi
        uiAtlasTask = UiAtlasManager(
            renderer,
            UiAtlasLocator.pngLocator(dpi),
            UiAtlasLocator.binLocator(dpi)
        ).also {
            preloadTask.add(it, false, "successive")
        }

        glReadyTask = NoopTask().apply {
            start()
            preloadTask.add(this)
        }


        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            Clock.executor().post {
                setupPreloadThreadSwitch(preloadTask)
            }
        }

        preloadTask.add(YoStage.instance.textureRepo.taskGroup)

        // The callback clears itself so it runs only once, and it skips all work after destruction
        // or cancellation.
        preloadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                preloadTask.onFinishCallback = null
                if (engine.destroyed) return
                if (event.task.isCancelled()) return
                engine.view.show()
                val map1 = HashMap<String, Any>()
                map1["value"] = NameHashes.fromBoolean(!WallpaperOptions.shift.isEnabled)
                Analytics2.logEvent("wallpaper_full_screen", map1)
                val map2 = HashMap<String, String>()
                map2["value"] = WallpaperOptions.darkGlass.toString()
                Analytics2.logEvent("wallpaper_dark_glass", map2)
                val atlasTask = checkNotNull(uiAtlasTask)
                // Example: with no atlas and errorId "outOfMemory", the source and DPI folder are
                // logged and the original OutOfMemoryError is rethrown; with no error at all, a
                // RsError("error", "Unknown error") is used and IllegalStateException is thrown.
                if (atlasTask.atlas == null) {
                    val error = atlasTask.error ?: RsError("error", "Unknown error")
                    if ("outOfMemory" == error.errorId) {
                        val errorLogger = Logger
                        errorLogger.logValue("source", "UiAtlas load error")
                        errorLogger.logValue("uiDpiId", DobContext.folders[DeviceInfo.type()])
                        throw error.cause as OutOfMemoryError
                    }
                    throw IllegalStateException("uiAtlas is null")
                }
                YoStage.instance.uiAtlas = atlasTask.uiAtlas
                // The stage's controls are skinned from the atlas, as the window's stage is.
                engine.view.stage.manager.layout = SkinFactory(engine.view.stage.manager)
                // The atlas now belongs to YoStage, so its task leaves the composite.
                preloadTask.remove(atlasTask)
                // landscapeTask is cleared here, so a later cancelLandscapeTask does not touch a
                // task that has already finished.
                landscape = checkNotNull(landscapeTask).landscape
                landscapeTask = null
                engine.startLandscape()
            }
        }

        // Captured before posting, so scheduleGlPreload receives the controller that belongs to
        // this preload composite.
        val preloadTaskThreadHost: ThreadController = preloadTask.threadController
        print("Before glPreloadTask.start()")
        Clock.executor().post {
            scheduleGlPreload(preloadTask, preloadTaskThreadHost)
        }
    }

    /**
     * The engine is prepared before the request; the listener turns the result into
     * onLocationKnown("#home").
     */
    private fun setupPreloadThreadSwitch(preloadTask: CompositeTask) {
        if (engine.destroyed) {
            return
        }
        engine.prepare()
        val locationManager = Host.shared.model.locationManager
        val geoLocationTask = GeoLocationRequestTask(locationManager.geoLocationWatcher)
        geoLocationTask.useCache = true
        geoLocationTask.onFinishSignal.add(geoLocationListener)
        // The composite switches to the geolocation task's thread itself.
        preloadTask.add(geoLocationTask, true)
    }

    /**
     * The thread switch is added only while this composite is unfinished, for example not after a
     * cancellation.
     */
    private fun scheduleGlPreload(preloadTask: CompositeTask, preloadTaskThreadHost: ThreadController) {
        print("Before main/add(glPreloadTask)")
        if (!isFinished()) {
            add(ThreadSwitchTask(preloadTask, "glPreload-thread-switch"))
        }
        preloadTaskThreadHost.remove {
            startPreloadTask(preloadTask)
        }
    }

    /**
     * Skips the start if the preload is already running, so a repeated call does not start it
     * twice.
     */
    private fun startPreloadTask(preloadTask: CompositeTask) {
        if (preloadTask.isRunning()) return
        preloadTask.start()
    }


    /**
     * Pending deferred work is applied before the moment is read. An undefined day start is logged
     * but does not stop the landscape load.
     */
    private fun finishGlPreload() {
        ThreadControllerRegistry.getCurrentDeferrer().scheduleApply()
        val landscapeDate = engine.glModel.momentModel.moment.getDayStart()
        if (TimeUtils.isUndefined(landscapeDate)) Logger.logException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        preloadLandscape()
        // Marked done after the landscape task has started; locationTask still holds the preload
        // open until the landscape finishes.
        checkNotNull(glReadyTask).done()
    }

    /**
     * Runs on the GL thread after the surface exists; it continues only once the host is ready and
     * the step has not yet run.
     */
    private fun onGlSurfaceReady(locationId: String?) {
        if (isCancelled()) return
        if (!hostReady) return
        if (glAfterHostReadyCalled) return
        glAfterHostReady2(locationId)
    }

    private fun onHostReady() {
        hostReady = true
        engine.unsubscribeListeners()

        val locationManager = Host.shared.model.locationManager
        // A known geolocation sets pendingLocationId to "#home" here, before it is captured below,
        // so the GL step can select the location right away.
        if (locationManager.geoLocationId != null) {
            onLocationKnown("#home")
        }

        val k1 = pendingLocationId
        if (engine.view.renderer.isInitialized()) {
            engine.glThreadController.execute {
                glAfterHostReadyIfNeeded(k1)
            }
        }
        Clock.executor().post {
            startScene()
        }
        hostReadyTask.done()
    }

    private fun glAfterHostReadyIfNeeded(locationId: String?) {
        if (engine.destroyed) return
        if (glAfterHostReadyCalled) return
        glAfterHostReady2(locationId)
    }

    /**
     * Stores the found location as home info if there is one, starts the location manager, then
     * reports "#home" as known.
     */
    private val geoLocationListener: ObjectEventListener<Any> = object: ObjectEventListener<Any> {
        fun onGeoLocationTaskFinish(value0 : TaskEvent) {
            val value2 = value0.task as GeoLocationRequestTask
            val locationManager = Host.shared.model.locationManager
            value2.location?.let { locationManager.setHomeInfo(it) }
            locationManager.start()
            onLocationKnown("#home")
        }

        override fun onEvent(value: Any) {
            onGeoLocationTaskFinish(value as TaskEvent)
        }

    }

    private fun startScene() {
        val controller = engine.controller
        controller.resume()
    }

    /**
     * Example: onHostReady reports "#home", and a later geolocation result reports "#home" again;
     * the second call updates preloadLandscapeId but skips the GL dispatch because
     * pendingLocationId already matches.
     */
    private fun onLocationKnown(locationId: String) {
        print("WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")

        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)

        if (pendingLocationId != locationId) {
            pendingLocationId = locationId
            // While the renderer is inactive, nothing is dispatched; the GL path later reads the
            // id from pendingLocationId.
            if (engine.view.renderer.isActive()) {
                engine.glThreadController.execute {
                    glOnLocationKnownDeferred(locationId)
                }
            }
        }
    }

    /**
     * glReadyTask is null before glPreload has run and after cancellation. Before glPreload, the
     * id reaches glPreload through pendingLocationId instead.
     */
    private fun glOnLocationKnownDeferred(locationId: String?) {
        if (engine.destroyed) {
            return
        }
        if (glReadyTask != null) {
            glOnLocationKnown(locationId)
        }
    }

    private fun preloadLandscape() {
        val landscapeContext = engine.landscapeContext
        val landscapeId = preloadLandscapeId ?: error("preloadLandscapeId is null")
        print("Wallpaper.preloadLandscape(), landscapeId=$landscapeId")
        val task = LandscapeTaskFactory.create(landscapeContext, landscapeId)
        // The first finish marks locationTask done and clears it, which lets the preload composite
        // complete.
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                print("Wallpaper, LandscapeLoadTask.onFinish()")
                val values = checkNotNull(locationTask)
                if (!values.isFinished()) {
                    values.done()
                    locationTask = null
                }
            }
        }
        var stage = engine.view.stage
        val lockScreen = engine.view.waitScreenController.getView()
        val weatherWait = lockScreen.waitPage
        // When the wait screen has a wait page, it is told on the Clock executor to wait for the
        // current location id.
        if (weatherWait != null) {
            val weather = checkNotNull(engine.glModel.location.id)
            Clock.executor().post {
                applyLocationSet(weatherWait, weather)
            }
        }
        landscapeTask = task
        task.start()
    }

    private fun applyLocationSet(weatherWait: WaitPage, weather: String) {
        if (engine.destroyed) return
        weatherWait.waitForTask(weather)
    }

    /**
     * Cancels only a running task, then drops the reference in every case.
     */
    private fun cancelLandscapeTask() {
        val landscapeTask = landscapeTask
        if (landscapeTask == null) return
        if (landscapeTask.isRunning()) {
            landscapeTask.cancel()
        }
        this.landscapeTask = null
    }
}
