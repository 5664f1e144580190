/*
 * Drives a live wallpaper engine's landscape, location, sound, tilt sensor and render mode from
 * app options and model events. Startup runs in order: onGlReady hides the wait screen, whose
 * callback starts the screen controller and subscribes to home location, geo and location-change
 * events. Meanwhile the requested location is selected and options are subscribed on the main
 * thread. Location and landscape changes funnel through updateLandscape, which hops to the GL
 * thread and starts either a SelectLocationTask or an OpenLandscapeTask, each tracked in its own
 * field. Work is spread across the main thread, a background executor and the GL thread, so most
 * posted blocks recheck isDisposed and isGlReady before acting.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import app.analytics.Logger
import app.host.Host
import app.host.MomentChangeEvent
import landscape2.OpenLandscapeTask
import app.location2.LocationCache
import app.location2.RefreshFlags
import app.location2.LocationInfo
import yo.core.location.LocationManager
import app.settings2.WallpaperOptions
import runtime.Clock
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadControllerRegistry
import app.waitscreen.WaitScreen
import platform.ExecutionMode
import app.sensor.tilt.TiltSensorController
import view.WallpaperView
import window.SelectLocationTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class WallpaperController (private val engine: Wallpaper.WallpaperEngine) {

    private var isPrepared = false

    /**
     * Set by onGlReady. dispose only removes the widget selection, options and geo subscriptions
     * when this is true, and GL-thread blocks skip their work while it is false.
     */
    private var isGlReady = false

    /**
     * Set first thing in dispose. Listeners and posted blocks check it, so work queued before
     * disposal does nothing after it.
     */
    private var isDisposed = false

    /**
     * Last applied value of WallpaperOptions.dynamic. It starts true, so updateAnimationMode2 acts
     * only when dynamic is false or later changes, and updateRenderMode picks continuous rendering
     * from it.
     */
    private var animationMode = true
    /**
     * Read by onGlReady to put the renderer to sleep when GL becomes ready while the wallpaper is
     * paused.
     */
    private var isPaused = false

    init {
        if (debug) Logger.info("WallpaperController()")
    }

    private val settings = TiltSensorController()

    /**
     * Created by createRenderer; animation pause and disposal are forwarded to it when it exists.
     */
    private var renderController: RenderController? = null

    private lateinit var locationInfo: LocationInfo
    private var landscapeTask: OpenLandscapeTask? = null
    private var selectLocationTask: SelectLocationTask? = null

    /**
     * Location id chosen through the widget selection. Null means the home location, which
     * updateLandscape and onGlReady substitute as "#home".
     */
    private var pendingLandscapeId: String? = null

    /**
     * Runs after the wait screen has hidden and continues startup with subscribeSettings.
     */
    private val preloadListener = object : WaitScreen.VisibilityCallback {
        override fun onResult(value: Boolean) {
            subscribeSettings()
        }
    }

    private val updateListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateLandscape(false)
        }
    }

    /**
     * Resolves the home landscape id on the thread that dispatches the event, then applies it on
     * the GL thread, where the view and task fields are touched.
     */
    private val homeLandscapeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            engine.getGlThreadController().post(object : ExecutionMode {
                override fun run() {
                    selectHomeLandscape(landscapeId)
                }
            })
        }
    }

    private val noOpListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }

    /**
     * Asks the GL surface for a frame whenever the screen controller requests a render, which is
     * what draws in when-dirty mode.
     */
    private val renderListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            engine.getGlSurfaceView().requestRender()
        }
    }

    /**
     * Reacts only when the delta reports infoChanged; other location changes are ignored. The
     * refresh moves to the main thread, and isDisposed is checked again there because disposal can
     * happen between posting and running.
     */
    private val locationDeltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (isDisposed) return
            val delta = value.delta as RefreshFlags
            if (delta.infoChanged) {
                Clock.mainThread.post(object : ExecutionMode {
                    override fun run() {
                        if (isDisposed) return
                        updateLandscape(false)
                    }
                })
            }
        }
    }

    /**
     * Attached only while the selected location uses the "#random" landscape and the engine is not
     * paused. Each switch re-runs updateLandscape so the new random pick is applied.
     */
    private val randomChangeHandler: () -> Unit = {
        print("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        updateLandscape(false)
    }

    /**
     * Every options change refreshes sensor, volume, landscape and animation mode. An event
     * arriving after dispose is logged and raised as an exception instead.
     */
    private val optionsListener = object : SimpleEventListener {
        override fun onEvent() {
            if (isDisposed) {
                Logger.e("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            requestRefresh()
        }
    }

    /**
     * Mirrors a moment chosen through the widget selection into the GL moment model. When the
     * moment belongs to a location other than the current one, matched by raw or resolved id, any
     * running location selection is cancelled. The id is then remembered as pendingLandscapeId and
     * that location is selected without notifying.
     */
    private val landscapeChangeListener = object : ObjectEventListener<MomentChangeEvent> {
        override fun onEvent(value: MomentChangeEvent) {
            engine.getGlThreadController().post {
                val moment = engine.getGlModel().getMomentModel()
                moment.moment.assign(value.moment)
                moment.invalidate()
                moment.update()

                val locationData = engine.getGlModel().getLocation()
                if (locationData.id != value.momentId && locationData.getResolvedId() != value.momentId) {
                    val task = selectLocationTask
                    task?.cancel()
                    pendingLandscapeId = value.momentId
                    selectLandscape(value.momentId, false)
                }
            }
        }
    }

    /**
     * Each unsubscribe mirrors a subscribe. The options, widget and geo listeners are only removed
     * when GL was ready, the location listeners only once locationInfo has been assigned, and the
     * random handler only if it is still connected.
     */
    fun dispose() {
        if (debug) Logger.info("WallpaperController.dispose()")
        isDisposed = true
        if (isGlReady) {
            Host.shared.widgetSelectionController.changeEvent.remove(landscapeChangeListener)
            YoModel.options.onChange.unsubscribe(optionsListener)
            renderController?.dispose()
        }
        settings.setListening(false)

        landscapeTask?.cancel()
        landscapeTask = null

        selectLocationTask?.cancel()
        selectLocationTask = null

        if (isGlReady) YoModel.locationManager.geoEvent.remove(updateListener)

        if (this::locationInfo.isInitialized) {
            locationInfo.eventDispatcher.remove(homeLandscapeListener)
            engine.getGlModel().getLocation().changes.remove(locationDeltaListener)
        }

        val ownRandomController = YoModel.landscapeManager.randomController
        if (ownRandomController.onSwitch.isConnected(randomChangeHandler)) ownRandomController.onSwitch.remove(randomChangeHandler)
    }

    fun getSettings(): TiltSensorController {
        return settings
    }

    fun getEngine(): Wallpaper.WallpaperEngine {
        return engine
    }

    /**
     * Must run on the GL thread, which checkThread enforces. It starts two startup branches:
     * hiding the wait screen, which continues in subscribeSettings, and, on the main thread,
     * selecting pendingLandscapeId or "#home" with selectLandscapeOnGl. Afterwards it syncs the
     * animation mode.
     */
    fun onGlReady() {
        isGlReady = true

        Host.shared.widgetSelectionController.changeEvent.add(landscapeChangeListener)
        val threadController = engine.getGlThreadController()
        threadController.checkThread()

        val isSleepBefore = isPaused
        val glRenderer = engine.getView().getScene().getRenderer()
        if (isSleepBefore) {
            print("glAfterPreload(), before requestSleep() because paused")
            glRenderer.requestSleep()
        }

        threadController.post {
            engine.getView().waitScreenController.getView().hide(preloadListener)
        }

        val landscapeId_ = pendingLandscapeId
        val landscapeId = landscapeId_ ?: "#home"
        Clock.mainThread.post { selectLandscapeOnGl(landscapeId) }
        updateAnimationMode2()
    }

    /**
     * Stops the tilt sensor and recomputes the volume. When the renderer exists, it applies the
     * render mode for animationMode and puts the renderer to sleep on the GL thread. The random
     * handler is detached so random switches are not followed while paused; updateLandscape
     * reattaches it later.
     */
    fun pause() {
        isPaused = true
        settings.setListening(false)
        updateVolume()
        if (engine.getView().renderer.isInitialized()) {
            engine.getGlThreadController().post {
                updateRenderMode()
                if (isGlReady) {
                    val renderer = engine.getView().getScene().getRenderer()
                    if (debug) Logger.info("onPause() before requestSleep()")
                    renderer.requestSleep()
                }
            }
        }
        val ownRandomController = YoModel.landscapeManager.randomController
        if (ownRandomController.onSwitch.isConnected(randomChangeHandler)) ownRandomController.onSwitch.remove(randomChangeHandler)
    }

    fun resume() {
        isPaused = false
        updateTiltSensor()
        updateVolume()

        // The landscape is refreshed and the renderer woken only when no model load task is
        // pending and the renderer exists. Otherwise just the sensor and volume are updated.
        if (Task2.isNullOrFinished(YoModel.loadTask) && engine.getView().renderer.isInitialized()) {
            updateLandscape(false)
            engine.getGlThreadController().post {
                updateRenderMode()
                if (isGlReady) {
                    val renderer = engine.getView().getScene().getRenderer()
                    if (debug) Logger.info("onResume() before releaseSleep()")
                    renderer.releaseSleep()
                }
            }
        }
    }

    /**
     * Must be called on the main thread. The volume comes from the sound option and is forced to 0
     * while the engine reports itself paused.
     */
    fun updateVolume() {
        Clock.mainThread.checkThread()

        var volume = WallpaperOptions.sound.volume
        if (engine.getPaused()) volume = 0f

        engine.getSoundManager().volume = volume
        if (!engine.getPaused()) engine.getSoundManager().player.setSource(null)
    }

    fun createRenderer() {
        renderController = RenderController(this)
    }

    /**
     * Replaces any running landscape load. The old OpenLandscapeTask is cancelled, and the new one
     * is handed to the wait screen with notForce passed through. It is tracked in landscapeTask;
     * its finish callback disposes the task and clears the field.
     */
    fun updateLandscapeId(landscapeId: String, notForce: Boolean) {
        landscapeTask?.cancel()
        val view_ = engine.getView().viewController.landscapeController.nest
        val t = OpenLandscapeTask(view_, landscapeId)
        t.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                t.dispose()
                landscapeTask = null
            }
        }
        engine.getView().waitScreenController.addTask(t, notForce)
        landscapeTask = t
    }

    /**
     * A null id is logged and ignored. Otherwise the view is captured here and the location info
     * is loaded on the background executor, which then starts the selection on the GL thread.
     */
    fun selectLandscape(location: String?, isNotify: Boolean) {
        if (location == null) {
            Logger.warn("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val worldView = engine.getView()
        Clock.executor().post {
            loadLocationInfo(location, worldView, isNotify)
        }
    }

    /**
     * Works out which location and landscape should be shown and applies them on the GL thread.
     * For example, with pendingLandscapeId null the location is "#home". If its landscape id is
     * "#random" and the engine is not paused, the random handler is attached and seeCurrent is
     * called; otherwise the handler is detached. The resolved landscape id is what applyLocation
     * compares against.
     */
    private fun updateLandscape(isNotify: Boolean) {
        val locationId = pendingLandscapeId ?: "#home"
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val ownRandomController = landscapeManager.randomController
        val ownIsRandomListen: Boolean = ownRandomController.onSwitch.isConnected(randomChangeHandler)
        if ("#random" == landscapeId && !engine.getPaused()) {
            if (!ownIsRandomListen) ownRandomController.onSwitch.add(randomChangeHandler)
            ownRandomController.seeCurrent()
        } else {
            if (ownIsRandomListen) ownRandomController.onSwitch.remove(randomChangeHandler)
        }

        val uiLocationId = locationId
        val uiLandscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        // Dropped if the controller is disposed or GL is not ready by the time the block runs.
        engine.getGlThreadController().post {
            if (isDisposed) return@post
            if (!isGlReady) return@post
            applyLocation(uiLocationId, uiLandscapeId, isNotify)
        }
    }

    /**
     * Selects the location again when it differs from the current one, otherwise switches the landscape if needed
     */
    private fun applyLocation(locationId: String, landscapeId: String, isNotify: Boolean) {
        val currentLocationId = engine.getGlModel().getLocation().id
        val task = selectLocationTask
        // A running selection counts as the current location, so a request for the location
        // already being selected does not start another one.
        if ((if (task != null) task.getLocationId() else currentLocationId) != locationId) {
            selectLandscape(locationId, isNotify)
            return
        }

        val info = checkNotNull(engine.getView().viewController.landscape.getInfo())
        val id = info.id
        val runningTask = landscapeTask
        val currentLandscapeId = if (runningTask != null) runningTask.landscapeId else id
        // Ids are compared after normalization, and a running landscape load stands in for the
        // shown landscape, so the same landscape is not loaded twice. While a location selection
        // runs, no landscape is started, since its completion calls updateLandscape again.
        if (LandscapeInfo.normalizeId(currentLandscapeId) == LandscapeInfo.normalizeId(landscapeId)) return
        if (selectLocationTask != null) return
        updateLandscapeId(landscapeId, false)
    }

    /**
     * Runs on the GL thread. The landscape id is null except for home, where loadLocationInfo
     * passes the resolved home landscape. A previous selection still running is cancelled, so only
     * the newest is tracked in selectLocationTask.
     */
    private fun selectLocationTaskStart(worldView: WallpaperView, locationId: String, landscapeId: String?, isNotify: Boolean) {
        if (isDisposed) return

        val renderer = worldView.viewController.landscapeController
        val task = SelectLocationTask(engine.getGlModel().getLocation(), renderer.nest, locationId)

        task.setLandscapeId(landscapeId)

        engine.getView().waitScreenController.addTask(task, isNotify)
        val previous = selectLocationTask
        if (previous != null) {
            Logger.warn("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId)
            previous.cancel()
        }

        selectLocationTask = task
        task.onFinishCallback = SelectLocationFinishCallback()
    }

    /**
     * Clears selectLocationTask only if it still points at this task, so a finishing older task
     * cannot drop a newer one. A successful, uncancelled selection runs updateLandscape(true) on
     * the executor to apply the landscape for the new location.
     */
    inner class SelectLocationFinishCallback : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectLocationTask) {
                selectLocationTask = null
            }
            if (!task.isCancelled && task.error == null) {
                // The finish callback is expected on the GL thread.
                engine.getGlThreadController().checkThread()
                Clock.executor().post(object : ExecutionMode {
                    override fun run() {
                        if (isDisposed) return
                        updateLandscape(true)
                    }
                })
            }
        }
    }

    /**
     * Subscribes to the options and starts following the random landscape when the location uses it
     */
    private fun selectLandscapeOnGl(locationId: String) {
        // Called from onGlReady on the main thread. requestRefresh runs before the options
        // subscription, so the first refresh is made explicitly rather than by an options event.
        if (isDisposed) return

        requestRefresh()
        YoModel.options.onChange.addListener(optionsListener)
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val ownRandomController = landscapeManager.randomController
        if (landscapeId == "#random" && !engine.getPaused()) {
            ownRandomController.seeCurrent()
            if (!ownRandomController.onSwitch.isConnected(randomChangeHandler)) ownRandomController.onSwitch.add(randomChangeHandler)
        }
    }

    /**
     * Select landscape that is assigned to the home location
     */
    private fun selectHomeLandscape(landscapeId: String) {
        // Only concrete ids are accepted; an id starting with "#" is logged and rejected with an
        // exception. Unlike applyLocation, ids are compared here without normalization.
        val landscape = engine.getView().viewController.landscape
        if (landscapeId.startsWith("#")) {
            Logger.setValue("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val info = checkNotNull(landscape.getInfo())
        val id = info.id
        val runningTask = landscapeTask
        if ((if (runningTask != null) runningTask.landscapeId else id) == landscapeId) return
        if (selectLocationTask != null) return
        updateLandscapeId(landscapeId, false)
    }

    /**
     * The direct part updates sensor, volume and landscape. The GL part updates the animation mode
     * when GL is ready and invalidates the view controller so the next frame reflects the options.
     */
    private fun requestRefresh() {
        updateTiltSensor()
        updateVolume()
        updateLandscape(false)
        engine.getGlThreadController().post {
            if (isDisposed) return@post
            if (isGlReady) updateAnimationMode2()
            engine.getView().viewController.invalidate()
        }
    }

    private fun updateTiltSensor() {
        // The sensor listens only with both dynamic mode and parallax on, while setEnabled follows
        // parallax alone. For example, dynamic off and parallax on gives enabled but not
        // listening.
        settings.setListening(WallpaperOptions.dynamic && WallpaperOptions.parallax.isEnabled)
        settings.setEnabled(WallpaperOptions.parallax.isEnabled)
    }

    /**
     * Requires isGlReady and, through updateRenderMode, a thread with a registered controller.
     * Does nothing when dynamic equals animationMode. Otherwise, turning dynamic off, for example,
     * puts the renderer to sleep, pauses the render controller's animation and switches to
     * when-dirty rendering.
     */
    private fun updateAnimationMode2() {
        check(isGlReady)

        val newMode = WallpaperOptions.dynamic
        if (animationMode == newMode) return
        animationMode = newMode

        val renderer = engine.getView().getScene().getRenderer()
        if (newMode) {
            Logger.info("updateAnimationMode() before releaseSleep()")
            renderer.releaseSleep()
        } else {
            Logger.info("updateAnimationMode() before requestSleep()")
            renderer.requestSleep()
        }

        renderController?.setAnimationPaused(!newMode)
        updateRenderMode()
    }

    /**
     * The calling thread must have a registered thread controller, and checkThread is run against
     * it. Rendering is continuous while animating and otherwise happens only on request; one
     * render is requested immediately either way.
     */
    private fun updateRenderMode() {
        val dra = ThreadControllerRegistry.getCurrentController() ?: throw IllegalStateException("Required value was null.")
        dra.checkThread()
        val glSurfaceView = engine.getGlSurfaceView()
        val mode = if (animationMode) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY
        glSurfaceView.setRenderMode(mode)
        glSurfaceView.requestRender()
    }

    /**
     * Switches the location info to the given location and starts the location selection on the GL thread
     */
    private fun loadLocationInfo(locationId: String, worldView: WallpaperView, isNotify: Boolean) {
        // Runs on the background executor. The home-landscape listener is moved from the old
        // location info to the new one, so only one location's info is followed. A location id
        // that cannot be resolved raises an exception.
        if (isDisposed) return
        if (this::locationInfo.isInitialized) locationInfo.eventDispatcher.remove(homeLandscapeListener)
        val locationData_ = YoModel.locationManager.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        locationInfo = LocationCache.get(locationData_)
        locationInfo.eventDispatcher.add(homeLandscapeListener)
        // Only home gets a landscape id up front; for other locations the task is given null.
        val landscapeId = if ("#home" == locationId) YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home") else null
        engine.getGlThreadController().post { selectLocationTaskStart(worldView, locationId, landscapeId, isNotify) }
    }

    /**
     * Continues startup after the wait screen hides: it starts the screen controller with the
     * render listener attached, then prepares the home location on the main thread.
     */
    private fun subscribeSettings() {
        if (isDisposed) return

        val screenController = engine.getView().getScreenController()
        screenController.onReady.add(noOpListener)
        screenController.onRenderRequest.add(renderListener)
        screenController.start()

        val locationManager = YoModel.locationManager
        Clock.mainThread.post { preloadLandscapeOnGl(locationManager, "#home") }
    }

    /**
     * Subscribes to the home location info, geo events and GL location changes. The info is kept
     * in locationInfo so dispose and loadLocationInfo can remove the listener later. An
     * unresolvable id raises an exception, and the render mode is set on the GL thread at the end.
     */
    private fun preloadLandscapeOnGl(locationManager: LocationManager, locationId: String) {
        if (isDisposed) return

        val locationData = locationManager.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        val info = LocationCache.get(locationData)
        info.eventDispatcher.add(homeLandscapeListener)
        locationInfo = info
        locationManager.geoEvent.add(updateListener)
        engine.getGlModel().getLocation().changes.add(locationDeltaListener)
        val moment = engine.getGlModel().getMomentModel().moment
        // Hands the GL moment to the widgets' shared selection under the location id; its moment
        // changes come back through landscapeChangeListener.
        Host.shared.widgetSelectionController.updateMoment(locationId, moment)
        isPrepared = true
        engine.getGlThreadController().post {
            if (isDisposed) return@post
            updateRenderMode()
        }
    }

    companion object {
        /**
         * When true, lifecycle steps are written to the log.
         */
        @JvmField
        var debug = false
    }
}
