package xd

import landscape.YoStage
import app.waitscreen.WaitScreenController
import runtime.Clock
import debug.DebugFlags
import app.window.AppWindow
import app.window.ScreenPresenter
import app.window.WeatherModelHolder
import app.window.WindowPreloadTask
import app.weather.LocationWeather
import rs.core.print
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.PixiRenderer
import device.DeviceInfo
import controller.LandscapeController
import landscape2.ScreenController
import overlay.SidePanel
import app.landscape.effects.HeroAnimation
import app.tablet.AppTabletScreenController
import app.tablet.LandscapeHudScreen
import app.tablet.PhoneScreen
import app.tablet.TabletScreenController

/**
 * Base view that builds the screen for the device type on preload and lays it out on each stage
 * resize.
 */
abstract class YoGlView(
    val window: AppWindow,
    private val clientItem: String
) {
    val settings: ScreenPresenter
        @JvmName("settingsValue") get() = window.nativeUi

    fun getSettings(): ScreenPresenter = settings

    fun getNativeUi(): ScreenPresenter = settings

    /**
     * Set on preload; dispose skips listener removal if preload never ran.
     */
    private var screenReady = false

    private var _screen: LandscapeHudScreen? = null

    var screen: LandscapeHudScreen
        @JvmName("screenValue") get() = checkNotNull(_screen) { "screen is set on preload" }
        @JvmName("setScreenValue") set(value) {
            _screen = value
        }

    fun getScreen(): LandscapeHudScreen = screen

    val ui = WindowUi(this)

    val displayDensity: Int
        get() = window.pauseCount

    /**
     * The role the window is shown in (AppWindow.pauseCount): 1 the app screen, 2 and 3 the other
     * hosts.
     */
    fun getMode(): Int = window.pauseCount

    val stage: YoStage
        @JvmName("stageValue") get() = getStageNode().stage as YoStage

    fun getStage(): YoStage = stage

    val ticker: ThreadController
        @JvmName("tickerValue") get() = getStageNode().threadController

    fun getTicker(): ThreadController = ticker

    val isRunning: Boolean
        get() {
            return ticker.isCurrentThread
        }

    val stageView: YoStage
        get() = stage

    lateinit var waitScreenController: WaitScreenController

    private var pendingTask: Runnable? = null

    val eventDispatcher = FunctionSignal()

    @get:JvmName("clientDataValue")
    val clientData = WeatherModelHolder(clientItem)

    fun getClientData(): WeatherModelHolder = clientData

    fun getModel(): WeatherModelHolder = clientData

    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            layout()
        }
    }

    fun preload(preloadTask: WindowPreloadTask) {
        screenReady = true

        // Tablet is checked before phone; any other device (a TV) gets the TV-style controller.
        screen = when {
            DeviceInfo.isTablet -> {
                AppTabletScreenController(this)
            }
            DeviceInfo.isPhone -> {
                PhoneScreen(this)
            }
            else -> {
                TabletScreenController(this)
            }
        }

        // Inserted at index 0 so the screen lies beneath any existing stage children.
        stage.addChildAt(screen, 0)
        screen.startPreload(preloadTask)
        onPreload(preloadTask)
        layout()
        val resizeSignal = stage.onResize
        resizeSignal.addListener(layoutListener)
    }

    fun dispose() {
        pendingTask = null
        onDispose()

        if (!screenReady) return
        stage.onResize.removeListener(layoutListener)
    }

    protected fun onGlEvent(event: InputEvent) {
    }

    protected fun dispatchEvent(e: InputEvent) {
        onGlEvent(e)
        eventDispatcher.emit(e)
    }

    private fun layout() {
        var viewHeight: Float
        val viewWidth = stage.width
        val viewHeight2 = stage.height

        print("YoGlView.layout(), stageWidth=$viewWidth, stageHeight=$viewHeight2")
        // The debug square-stage flag uses the width for both dimensions.
        viewHeight = if (DebugFlags.squareStage) viewWidth else viewHeight2
        screen.setSize(viewWidth, viewHeight)
        screen.validate()
    }

    fun startLoading() {
        Clock.instance.check()
        val location = clientData.location
        val point = location.id
        // Loading needs a resolved location id; without one it throws at once instead of loading.
        if (point == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=$isRunning")
        }

        val weather = location.weather
        weather.refresh(true, 0L, true)
        // In debug mode one repeating starter at most is created, since pendingTask is checked and
        // then set.
        if (AppWindow.debugMode && pendingTask == null) {
            val starter = RepeatingStarter(weather, this)
            this.pendingTask = starter
            starter.run()
        }
    }

    protected abstract fun onPreload(preloadTask: WindowPreloadTask)

    protected abstract fun onDispose()

    abstract fun getStageNode(): PixiRenderer

    // Reloads the current weather again every 5 seconds.
    private class RepeatingStarter(private val weather: LocationWeather, private val owner: YoGlView) : Runnable {
        override fun run() {
            if (owner.pendingTask !== this) return
            weather.currentWeather.loadWeatherTask(true, 0L, true).start()
            // Reschedules itself on the ticker thread; the loop ends once the view is disposed.
            owner.ticker.enqueueDelayed({ run() }, 5000L)
        }
    }
}

/**
 * The window's hold on the HUD screen of its view (glView.ui): the landscape controller, the
 * HUD panel's expanded state and the navigation around the landscape.
 */
class WindowUi(private val view: YoGlView) {
    /** The screen's landscape controller: landscape changes and alarm clock taps. */
    val windowLandscape: LandscapeController
        get() = view.screen.landscapeController

    /** The HUD panel rests open, with the weather in place; setting it opens or folds the panel. */
    var isExpanded: Boolean
        get() = view.screen.hud.isAtStart()
        set(value) {
            view.screen.hud.setOpen(value)
        }

    val navigation = Navigation()

    inner class Navigation {
        /** The panel at the side of the screen, closed by the back key. */
        val drawer: SidePanel
            get() = view.screen.sidePanel

        val landscapeController: LandscapeController
            get() = view.screen.landscapeController

        fun getLandscapeView(): ScreenController = view.screen.landscapeNest

        private val popupManager = PopupManager()

        fun getPopupManager(): PopupManager = popupManager
    }

    /** The popups shown over the landscape: the HUD's messages. */
    inner class PopupManager {
        /** The newest message still shown, null when none. */
        fun getCurrent(): HeroAnimation? = view.screen.getCurrentMessage()
    }
}
