/*
 * Drives the window's startup load as a task. doInit adds an idle NoopTask and reaches
 * completeTask through a chain of three calls handed to the main thread controller's cancel. When
 * that task succeeds, afterIdleWait turns on sound and starts the async host model load. The
 * load's callback creates the GL surface, may queue the splash ad load and marks hostLoadedTask
 * done. A separate "Surface Created" task stays open until the surface listener leads to
 * finishSurfaceCreated, which emits onGlReady.
 */
package base

import android.widget.RelativeLayout
import app.analytics.Analytics2
import app.debug.NotificationIntents
import app.device.info.DeviceUtils
import app.device.info.LocationPermissions
import app.gl.scene.AppGlRenderer
import app.host.Host
import app.host.load.LocationCacheSync
import app.model.StoreConfig
import app.net.NetworkMonitor
import device.DeviceInfo as PlatformInfo
import platform.AppContext
import runtime.Clock
import debug.DebugFlags
import platform.ExecutionMode
import device.DeviceInfo
import xd.YoGlView
import app.window.WindowPreloadTask
import landscape.view.LandscapeGlView
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import sound.android.AndroidSoundManager
import xb.DialogBase
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativeSplashAdLoadTask

class PreloadTask(awin: AndroidWindow) : WindowPreloadTask(awin) {
    /**
     * Created in afterIdleWait and marked done only in finishPreload, so it stays open if the
     * preload is cancelled before the model load returns.
     */
    private lateinit var hostLoadedTask: NoopTask
    /**
     * Non-null only from createSurface until the first finishSurfaceCreated; null there signals a
     * repeated call.
     */
    private var surfaceCreatedTask: Task2? = null
    /**
     * Set in createSurface; reading it earlier throws, which is why doFinish checks isInitialized.
     */
    lateinit var glSurfaceView: AppGlRenderer
    private val window4 = awin
    private lateinit var firstLocationPermissionTask: NoopTask

    init {
        name = "MainActivity.preload task"
    }

    private fun getSplashController() = window4.splashController

    /** While permissions are asked the splash holds; it goes on when they are answered. */
    private fun setRequestingPermissions(value: Boolean) {
        if (value) getSplashController().pause() else getSplashController().resume()
    }

    private val surfaceCreatedListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Unsubscribing first means only the first surface-created event is handled.
            glSurfaceView.onSurfaceCreated.unsubscribe(this)
            print("win.preload.onGLSurfaceCreated(), threadController=${glSurfaceView.threadController}")
            print(DeviceInfo.getSystemInfo())
            window.glThreadController = glSurfaceView.threadController
            setupWindowContent()
            val t = Clock.mainThreadController()
            // this@PreloadTask names the outer task rather than this listener object.
            t.remove { finishSurfaceCreated(this@PreloadTask) }
        }
    }

    private fun finishSurfaceCreated(preloadTask: PreloadTask) {
        if (preloadTask.surfaceCreatedTask == null) {
            severe("onGLSurfaceCreated() called for the second time")
            return
        }
        // A cancelled task keeps surfaceCreatedTask set and does not emit onGlReady.
        if (preloadTask.isCancelled) {
            return
        }
        preloadTask.surfaceCreatedTask?.done()
        // Clearing it is what sends a second call into the severe branch above.
        preloadTask.surfaceCreatedTask = null
        window.onGlReady.emit()
    }

    private fun afterIdleWait(e: TaskEvent) {
        // When the idle task did not succeed, neither sound nor the model load is started.
        if (!e.task.isSuccess) {
            return
        }
        initSound()
        hostLoadedTask = NoopTask()
        add(hostLoadedTask)
        Host.loadModelAsync(object: ExecutionMode {
            override fun run() {
                // If the task is cancelled while the model loads, finishPreload is skipped, so
                // hostLoadedTask is never marked done.
                if (isCancelled) return
                finishPreload()
            }
        } )
    }

    private fun initSound() {
        val window = this.window
        window.soundEnabled = true
        window.soundManager = AndroidSoundManager(window4.context, "sound")
    }

    // Finishes the idle task only after several passes through the main thread queue
    private fun completeWhenIdle(preloadTask: PreloadTask, idleTask: NoopTask) {
        Clock.mainThreadController().cancel { completeAfterIdle(preloadTask, idleTask) }
    }

    private fun completeAfterIdle(preloadTask: PreloadTask, idleTask: NoopTask) {
        Clock.mainThreadController().cancel { completeTask(preloadTask, idleTask) }
    }

    private fun completeTask(preloadTask: PreloadTask, idleTask: NoopTask) {
        if (preloadTask.isCancelled) return
        idleTask.done()
    }

    private fun finishPreload() {
        createSurface()
        loadSplashAd()
        window4.onHostLoaded()
        hostLoadedTask.done()
    }

    private fun loadSplashAd() {
        if (window.pauseCount == 1) {
            YoModel.ad.consentController
        }
        val model = YoModel
        // Ads need a free, non-trial license in an ad-supported store, with ads allowed, no debug
        // flag blocking ads or interstitials, LocationCacheSync not in test mode, and a device
        // that is not low-end.
        val isFree = model.licenseManager.isFree
                    && StoreConfig.isAdSupportedStore()
                    && AppOptions.isAdsAllowed() && !model.licenseManager.isTrial
                    && !DebugFlags.noAds && !DebugFlags.noInterstitials && !LocationCacheSync.testMode
                    && !PlatformInfo.isLowEnd()
        if (isFree && !PlatformInfo.isLowEnd()) {
            window4.startLoadingTask()
        }
        model.licenseManager
        // The post-splash interstitial is considered only when pauseCount is 1, and it needs
        // inputParser, which throws IllegalStateException when null.
        if (isFree && this.window.pauseCount == 1) {
            val ad: YoAdvertising = YoModel.ad
            ad.consentController
            val timeOverride = window.inputParser ?: throw IllegalStateException("Required value was null.")
            if (ad.canRequestAds && model.remoteConfig.toShowPostSplashInterstitial() && !GeneralOptions.isSkipPsi && timeOverride.homeStart) {
                val intent = window4.activity.intent
                if (!NotificationIntents.isFirebaseNotification(intent) && NetworkMonitor.isConnected() && window4.isPsiDisplayExpired()) {
                    window4.splashAdRequested = true
                    val longParameter = model.remoteConfig.getLongParameter("psi_load_timeout_sec")
                    val task = NativeSplashAdLoadTask(ad.nativeSplashOwner)
                    task.setName("psi")
                    // psi_load_timeout_sec is in seconds; for example, 8 becomes 8000 ms.
                    task.timeoutMs = longParameter * 1000
                    add(task, true)
                }
            }
        }
    }

    private fun createSurface() {
        // -1 is MATCH_PARENT for both sides; the DebugFlags sizes replace either side unless they
        // are -1.
        val params = RelativeLayout.LayoutParams(-1, -1)
        val width = DebugFlags.surfaceWidth
        if (width != -1) {
            params.width = width
        }
        val height = DebugFlags.surfaceHeight
        if (height != -1) {
            params.height = height
        }

        glSurfaceView = AppGlRenderer(window4)

        if (DebugFlags.glDebug) {
            glSurfaceView.renderer.setDebugLogger(window4.getDebugLogger())
            glSurfaceView.debugFlags = 3
        }

        window4.container.addView(glSurfaceView, params)
        val surfaceTask = NoopTask()
        surfaceTask.setName("Surface Created")
        // The task is started, added and stored before the listener is attached. If the event
        // arrives during addListenerNow, finishSurfaceCreated still finds it set.
        surfaceTask.start()
        this.add(surfaceTask)
        surfaceCreatedTask = surfaceTask
        glSurfaceView.onSurfaceCreated.addListenerNow(surfaceCreatedListener)
    }

    override fun createRootView(clientItem: String): YoGlView {
        // Needs glSurfaceView, so this may be called only after createSurface has run.
        return LandscapeGlView(window4, glSurfaceView, clientItem)
    }

    override fun createFallbackLocationTask(): Task2? {
        val analytics = Analytics2
        analytics.logEvent("create_location_autodetect_task", null)
        val context = AppContext.getContext()
        val locationManager = YoModel.locationManager
        val isLocationEnabled = DeviceUtils.isLocationEnabled2(context)
        // Returns null, meaning no fallback task, when geolocation is unavailable or location
        // services are off.
        if (!locationManager.isGeoLocationAvailable || !isLocationEnabled) {
            analytics.logEvent("location_detection_unavailable", null)
            return null
        }

        analytics.logEvent("location_detection_available", null)
        val compositeTask = CompositeTask()
        compositeTask.setName("GeoLocation auto-detect composite")
        // The permission step is added only when location permission has not been asked yet and
        // DebugFlags.strictMode is on. The geolocation task is added after it as "successive".
        val i: Boolean = !AppOptions.isLocationPermissionAsked() && DebugFlags.strictMode
        if (i) {
            firstLocationPermissionTask = NoopTask()
            firstLocationPermissionTask.setName("App.myFirstLocationPermissionTask")
            compositeTask.add(firstLocationPermissionTask)
        }
        compositeTask.add(createGeoLocationTask(), false, "successive")
        if (i) {
            firstLocationPermissionTask.start()
            val permissions = LocationPermissions.getPermissions()
            getSplashController().pause()
            setRequestingPermissions(true)
            window4.requestPermissions(permissions, object : DialogBase() {
                // The permission task is marked done whatever grantResults hold, including a
                // denial.
                override fun onResult(grantResults: IntArray) {
                    setRequestingPermissions(false)
                    firstLocationPermissionTask.done()
                }
            })
        }
        return compositeTask
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // The isInitialized check avoids the lateinit exception when the task finishes before
        // createSurface has run.
        if (this::glSurfaceView.isInitialized) {
            glSurfaceView.onSurfaceCreated.unsubscribe(surfaceCreatedListener)
        }
    }

    override fun doInit() {
        super.doInit()
        val idleTask = NoopTask()
        // afterIdleWait receives the idle task's finish event.
        idleTask.setOnFinishCallbackFun(::afterIdleWait)
        add(idleTask)
        val t = Clock.mainThreadController()
        t.cancel { completeWhenIdle(this, idleTask) }
    }
}
