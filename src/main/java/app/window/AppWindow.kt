package app.window

import app.debug.TestController
import app.guide.GuideController
import app.guide.TutorialHudSwipeController
import app.guide.TutorialTimeSwipeController
import app.task.SoundManager
import app.waitscreen.WaitScreen
import app.analytics.Analytics2
import yo.lib.mp.model.options.AdsSettings
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.NoopTask
import rs.core.task.Task2
import runtime.Clock
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.TextureAtlas
import xd.YoGlView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.window.edit.EditLandscapeController
import yo.lib.mp.window.edit.showLandscapeInNest

/**
 * The window the landscape and its screen live in: it owns the GL view, the preload of the
 * landscape and the window mode, and runs the platform hooks at each step of its life.
 *
 * Life: start() creates the window and starts the preload; when the preload finishes the content
 * is created (onPreloadHook, onInitContent, onSessionStart) and shown while the window is started;
 * onStart/onStop show and hide the content, onPause/onResume pause it; dispose() releases all.
 */
abstract class AppWindow(clientItem: String) {

    val clientId: String = clientItem

    /**
     * The role the window is shown in: 1 the app screen, 2 and 3 the other hosts (egg hunt and the
     * stored location selection are off there).
     */
    var pauseCount: Int = 1

    lateinit var glView: YoGlView
    lateinit var glThreadController: ThreadController

    /** Set once the preload has made the window's sound manager. */
    var soundEnabled = false
    lateinit var soundManager: SoundManager
    val isSoundCreated: Boolean
        get() = ::soundManager.isInitialized

    lateinit var nativeUi: ScreenPresenter
        private set

    /** The tutorial atlas (the guides' finger and arrow): the preload sets it, dispose releases it. */
    var textureAtlas: TextureAtlas? = null
    var pixiStage: TextureAtlas?
        get() = textureAtlas
        set(value) {
            textureAtlas = value
        }

    protected var preloadTask: WindowPreloadTask? = null

    /** What the launch asked the window to show (location, landscape, date and time). */
    var inputParser: ProviderItemAdapter? = null
    protected var nativePopupAdController: NativePopupAdController? = null

    val surfaceSource: GuideController by lazy { createSoundSource() }
    val bannerController: BannerController by lazy { createBannerController() }
    val editLandscapeController: EditLandscapeController by lazy { EditLandscapeController(this) }
    val tutorialHudSwipeController: TutorialHudSwipeController by lazy { TutorialHudSwipeController(this) }
    val timeSwipeTutorialController: TutorialTimeSwipeController by lazy { TutorialTimeSwipeController(this) }
    val gameController: GameLauncher by lazy { GameLauncher(glView) }

    /**
     * Emits when the window mode changes.
     */
    val pauseSignal = FunctionSignal()
    val timerStartSignal = FunctionSignal()
    val timerStopSignal = FunctionSignal()
    val uiModeSignal = FunctionSignal()
    val visibilitySignal = FunctionSignal()
    val onCreated = ActionSignal()

    /** The window's life steps, emitted after the window's own state has changed. */
    val onStart = ActionSignal()
    val onStop = ActionSignal()
    val onPause = ActionSignal()
    val onResume = ActionSignal()

    /** The screen turned; isPreloadReady tells the new orientation. */
    val onOrientationChange = ActionSignal()

    /** What a tap on the window's banner ad does. */
    val adClickHandler = AdClickHandler()

    /** The system bars over the window (px): the screen lays out inside them. */
    var topInset: Int = 0
        private set
    var bottomInset: Int = 0
        private set
    val onSafeInsetsChange = ActionSignal()
    /** The GL surface is made and the window's GL view with it (main thread). */
    val onGlReady = ActionSignal()
    private val onWindowModeChange = ActionSignal()

    fun getOnWindowModeChange(): ActionSignal = onWindowModeChange

    /** The window's state (its mode) changed: the back stack drops its history then (main thread). */
    @JvmField
    val onStateChange = ActionSignal()

    /** The window shows the location the location manager has selected (the back stack stepped back to it). */
    fun updateLandscape(isUserAction: Boolean) {
        getProvider().location.selectById(YoModel.locationManager.selectedLocationId)
    }

    /** Called on the main thread; the screen reads the insets on the GL thread. */
    fun setInsets(top: Int, bottom: Int) {
        // The first insets come with the first layout, before the GL surface (and its thread) is made.
        if (!::glThreadController.isInitialized) {
            topInset = top
            bottomInset = bottom
            return
        }
        glThreadController.post {
            if (!isDisposed && (topInset != top || bottomInset != bottom)) {
                topInset = top
                bottomInset = bottom
                onSafeInsetsChange.emit()
            }
        }
    }

    private var mode = WindowMode.REGULAR
    val windowMode: WindowMode
        get() = mode

    var isCreated = false
        private set
    var isContentCreated = false
        private set
    var isDisposed = false
        private set
    var isPaused = false
        private set
    var isStopped = true
        private set
    var isFinishing = false
    var isModelOpen = false
    var isPreloadCompleted = false
        private set
    val isWindowLoaded: Boolean
        get() = isContentCreated
    var surfaceHeight: Float = 0f

    private var preloadStarted = false
    private var contentStarted = false
    private var nativeReady = false

    open val isPreloadReady: Boolean
        get() = true

    fun setWizardHost(host: ScreenPresenter) {
        nativeUi = host
    }

    fun setWindowMode(value: WindowMode) {
        if (mode == value) return
        mode = value
        pauseSignal.emit(value)
        onWindowModeChange.emit()
        Clock.mainThread().run { onStateChange.emit() }
    }

    fun getProvider(): WeatherModelHolder = glView.clientData

    /** The window's session: its location, moment model and moment controller. */
    val landscapeSession: WeatherModelHolder
        get() = getProvider()

    /**
     * Gives the landscape to the location this window shows; a null id changes nothing. The
     * landscape manager announces the change.
     */
    fun selectLandscape(landscapeId: String?, isNotify: Boolean) {
        if (landscapeId == null) return
        val locationId = getProvider().location.selectedId ?: return
        if (logEnabled) rs.core.print("AppWindow.selectLandscape(), landscapeId=$landscapeId, isNotify=$isNotify")
        YoModel.landscapeManager.selectLandscape(locationId, landscapeId)
    }

    fun isPreloadStarted(): Boolean = preloadStarted

    fun setPreloadStarted(value: Boolean) {
        preloadStarted = value
    }

    fun setContentStarted(value: Boolean) {
        contentStarted = value
    }

    fun isNativeReady(): Boolean = nativeReady

    /**
     * True while the landscape is being preloaded.
     */
    fun isPreloaded(): Boolean = preloadStarted && !isPreloadCompleted

    fun hasPendingItems(): Boolean = contentStarted && !isContentCreated

    fun getOrCreateNativePopupAd(): NativePopupAdController {
        var controller = nativePopupAdController
        if (controller == null) {
            controller = createNativePopupAd()
            nativePopupAdController = controller
        }
        return controller
    }

    fun start() {
        if (!isCreated) {
            isCreated = true
            onInitNative()
            nativeReady = true
        }
        // A window whose owner starts the preload itself (MainFragment) has done so by the next
        // main-thread turn; others (the daydream) get it started here.
        Clock.mainThread().post {
            if (!preloadStarted && !isDisposed) preloadTask?.start()
        }
    }

    /**
     * The window follows its location's landscape: a landscape picked for it elsewhere (the
     * organizer, the card) or a location switched to is opened in the nest, once the preload is done.
     * The location's changes come on its thread (the GL thread); the nest is updated from the main thread.
     */
    private val locationLandscapeListener: (Any?) -> Unit = {
        Clock.mainThread().run {
            if (!isDisposed && isPreloadCompleted) showLandscapeInNest(false)
        }
    }

    fun onPreloadFinish() {
        if (isDisposed) return
        val changes = getProvider().location.changes
        if (!changes.isConnected(locationLandscapeListener)) changes.connectFunction(locationLandscapeListener)
        isPreloadCompleted = true
        isContentCreated = true
        // The wait screen shown since the start hides once the landscape is in (as the wallpaper's does).
        glThreadController.post {
            if (!isDisposed) glView.waitScreenController.getView().hide(object : WaitScreen.VisibilityCallback {
                override fun onResult(visible: Boolean) {}
            })
        }
        onPreloadHook()
        onInitContent()
        onSessionStart()
        if (!isStopped) {
            onStartContentHook()
        }
    }

    /**
     * Drops the landscape shown and preloads it again, with the options read anew.
     */
    fun reload() {
        if (isDisposed) return
        preloadTask?.cancel()
        preloadStarted = false
        isPreloadCompleted = false
        onInitNative()
        preloadTask?.start()
        onLandscapeSwitchHook()
    }

    fun onStart() {
        if (!isStopped) return
        isStopped = false
        if (isContentCreated) {
            onStartContentHook()
        }
        onStart.emit()
    }

    fun onStop() {
        if (isStopped) return
        isStopped = true
        if (isContentCreated) {
            onStopContentHook()
        }
        onStop.emit()
    }

    fun onPause() {
        if (isPaused) return
        isPaused = true
        onPauseHook()
        onPause.emit()
    }

    fun onResume() {
        if (!isPaused) return
        isPaused = false
        onResumeHook()
        onResume.emit()
    }

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        // Once its GL surface is made the GL thread is suspended, so that onDisposeHook releases what the preload made
        // there (the UI atlas, then the location) from this one; left before, there is no GL thread. The listener is
        // connected (and there is a GL view) only once the preload has finished.
        if (::glThreadController.isInitialized) glThreadController.setPaused(true)
        if (isContentCreated) getProvider().location.changes.disconnectFunction(locationLandscapeListener)
        onDisposeHook()
    }

    protected open fun onDisposeHook() {
        preloadTask?.let {
            if (!it.isFinished) it.cancel()
        }
        preloadTask = null
    }

    protected abstract fun onInitNative()
    protected abstract fun onInitContent()
    protected abstract fun onPreloadHook()
    protected abstract fun onSessionStart()
    protected abstract fun onPauseHook()
    protected abstract fun onResumeHook()
    protected abstract fun onStartContentHook()
    protected abstract fun onStopContentHook()
    protected abstract fun onLandscapeSwitchHook()
    protected abstract fun createBannerController(): BannerController
    protected abstract fun createSoundSource(): GuideController
    protected abstract fun createNativePopupAd(): NativePopupAdController
    protected abstract fun createSurfaceSource(): ReportBuilder
    abstract fun onNativeUiAction(imageSource: ScreenPresenter.PhotoSource)

    /** The header's back arrow: does what the system Back does. */
    abstract fun goBack()
    // The debug settings shown over the main screen (the HUD toggles them).
    abstract fun getDebugWindow(): TestController

    /**
     * A tap on the banner ad takes the user to the advertiser: the tap is logged, and the splash
     * ad's display stamp is taken so that coming back does not open another ad at once.
     */
    class AdClickHandler {
        fun onClick() {
            Analytics2.logEvent("banner_ad_click", null)
            AdsSettings.INSTANCE.timestampPsiDisplay()
        }
    }

    enum class WindowMode {
        REGULAR,
        EDIT_LANDSCAPE
    }

    companion object {
        var logEnabled = false
        var debugMode = false
    }

    /**
     * Opens the landscape in the window: it is selected for the shown location (on the main thread),
     * and the task finishes once the HUD's nest shows it; null when it is shown already.
     */
    fun openLandscapeTask2(landscapeId: String, isNotify: Boolean): Task2? {
        val nest = glView.screen.landscapeNest
        if (nest.landscape.info?.id == landscapeId) return null
        val task = NoopTask()
        task.name = "openLandscape"
        val listener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (nest.landscape.info?.id != landscapeId) return
                nest.landscapeChange.remove(this)
                task.done()
            }
        }
        nest.landscapeChange.add(listener)
        task.start()
        Clock.mainThread().post { selectLandscape(landscapeId, isNotify) }
        return task
    }

    /**
     * The inspector touch tutorial of this window, made on first use: the inspector guide
     * (InstanceGuide2) starts it and finishes when it fires its event.
     */
    val loadTask: app.guide.InspectorTouchTutorial by lazy { app.guide.InspectorTouchTutorial(this) }
}
