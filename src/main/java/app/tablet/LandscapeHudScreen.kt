/*
 * Abstract screen that owns the landscape nest, the HUD panel and the controllers around them, and
 * lays them out again on every invalidation. startPreload must run exactly once before most
 * lateinit members can be read. It derives the unit sizes from the DPI scale, builds the nest, the
 * scheme and landscape controllers, the containers and the adapters, calls the subclass's
 * initViews, and then starts the thread controller. doBeforeChildrenDispose undoes those
 * registrations, but only if preload ran. Size, window-mode, inset and landscape changes all end
 * in invalidate, whose validation pass runs doLayout. Messages over the landscape are counted in
 * pendingCount, and the HUD conflict level is recomputed into hudReadConflict when the landscape
 * or its content changes.
 */
package app.tablet

import app.snooze.SnoozeControls
import app.tween.Property
import platform.AppContext
import xd.YoGlView
import xd.UiSchemeController
import landscape4.LandscapeContext
import controller.LandscapeController
import app.window.AppWindow
import app.window.WindowPreloadTask
import copyright.CopyrightBar
import app.badges.BadgeContainer
import graphics.math.Vec2
import app.header.HeaderBar
import kotlin.math.floor
import rs.lib.mp.ui.layout.ColumnLayout
import rs.lib.mp.ui.layout.FlowLayout
import app.view.task.ViewRunner
import app.animation.ObjectTweens.yTween
import app.animation.ObjectTweens
import landscape2.Landscape
import landscape.YoStage
import landscape2.LandscapeEvent
import landscape2.ScreenController
import app.landscape.effects.Gradient
import app.landscape.effects.SparkleEmitter
import app.landscape.effects.HeroAnimation
import app.landscape.effects.PullRefreshController
import overlay.SidePanel
import app.landscape.effects.LandActionsContainer
import device.DeviceInfo
import app.analytics.ErrorReporter
import rs.core.event.ActionSignal
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.Signal
import rs.core.event.SimpleEventListener
import rs.core.p
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayUtil.nest as addOrRemoveChild
import rs.lib.mp.ui.LayoutContainer
import runtime.Clock.mainThread
import app.tablet.TopBarWidget
import app.button.RsButton
import app.button.NanoMonitor
import app.button.ButtonDataSource
import yo.lib.mp.model.options.UiOptions
import app.tablet.HudSwipePanel
import app.tablet.RootViewBinder
import app.tablet.LicenseStatusController
import app.tablet.HeaderLocationController
import app.tablet.InspectorController
import app.tablet.PrecipitationPanel
import app.tablet.LandscapeEditor
import app.tablet.WarningButton
import app.tablet.LandscapeActionsButton
import app.tablet.WeatherReportButton
import app.tablet.HeaderLocationButton
import app.tablet.ThunderDebugController
import chart.temperature.TimeBar

/**
 * Base screen that hosts the landscape nest together with the HUD and its controllers.
 */
abstract class LandscapeHudScreen(view: YoGlView) : LandscapeNestHolder() {
    /**
     * The view passed in; the view property and getView() both return this same object.
     */
    val screen: YoGlView = view

    /**
     * The property getter is renamed for the JVM so its signature does not clash with the explicit
     * getView() method below.
     */
    @get:JvmName("viewValue")
    val view: YoGlView
        get() = screen

    fun getView(): YoGlView = screen

    /**
     * The layer inside the hud that holds the panels and buttons the screens lay out.
     */
    val rootLayer = DisplayObjectContainer().apply { name = "rootLayer" }

    /**
     * Any size change of a laid-out part asks for a new layout.
     */
    protected val redrawListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    /**
     * Dispatched only by updatePendingCount, and only when hasPendingMessages() flips, not on
     * every count change.
     */
    @JvmField
    val stateChanged = ActionSignal()

    val inspectorNest = TopBarWidget()

    /**
     * Lazy because layoutUnit stays 0 until startPreload sets it. The gap is fixed at whatever
     * layoutUnit holds on first access, so touching this before preload would keep a zero gap.
     */
    val actionsContainer: LayoutContainer by lazy {
        val flowLayout = FlowLayout()
        flowLayout.setGap(layoutUnit)
        flowLayout.setVerticalAlign(2)
        val container = LayoutContainer(flowLayout)
        container.setInteractive(true)
        container.setClipRect(null)
        container.setName("actionsContainer")
        container.setAutoSize(true)
        container
    }

    /**
     * Passed to settings.openMenu when a round button made by createRoundButton is pressed; it
     * starts at 2.
     */
    var moreMenuMode = 2

    /**
     * The landscape's own action buttons (its manifest's actions), shown while the landscape
     * actions option is on.
     */
    val landscapeRenderer: LandActionsContainer by lazy { object : LandActionsContainer(this@LandscapeHudScreen) {} }

    /**
     * Lazy because it needs screen.stage. The styleIndex setter, sidePanelVisible and the
     * transition methods all create it on first use.
     */
    val sidePanel: SidePanel by lazy {
        SidePanel(screen.stage)
    }

    /**
     * Starts as NaN so the first moveHud call always differs from it (NaN equals nothing) and
     * takes effect.
     */
    protected var targetY = Float.NaN

    /**
     * Interactive so that touches land on the glass rather than on what lies beneath it while it
     * is attached.
     */
    @JvmField
    val dimOverlay = ColorBox().apply {
        setInteractive(true)
    }

    protected val stageSizeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    protected val eventHandler: (Event) -> Unit = { e ->
        invalidate()
    }

    // Moves the change listener over to the newly selected landscape
    private val landscapeSelectedCallback: (LandscapeEvent) -> Unit = { _ ->
        if (currentLandscape != getLandscape()) {
            // Drops the old landscape's subscription so it stops triggering updateHudConflict. The
            // conflict level is recomputed after every selection event, even when the landscape
            // did not change.
            currentLandscape?.landscapeChangeSignal?.unsubscribe(landscapeChangeListener)
            currentLandscape = getLandscape()
            getLandscape().landscapeChangeSignal.addListener(landscapeChangeListener)
        }
        updateHudConflict()
    }

    private val landscapeChangeListener = object : SimpleEventListener {
        override fun onEvent() {
            updateHudConflict()
        }
    }

    /**
     * The loading start is posted and re-checks isDisposed inside the posted block, because the
     * screen may be disposed before the main thread runs it.
     */
    protected val refreshAction: () -> Unit = {
        mainThread().post {
            if (!isDisposed()) {
                screen.startLoading()
            }
        }
    }

    /**
     * Added to every round button built by createRoundButton; it opens the settings menu in
     * moreMenuMode on a later main-thread turn.
     */
    protected val landscapeLoadListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            mainThread().post {
                screen.settings.openMenu(moreMenuMode)
            }
        }
    }

    lateinit var refreshSwitchController: PullRefreshController
        protected set
    lateinit var nanoMonitor: NanoMonitor
    lateinit var landscapeController: LandscapeController
    lateinit var timeBarController: RootViewBinder
        protected set
    lateinit var forecastPanelController: LicenseStatusController
        protected set
    lateinit var timeIndicatorController: HeaderLocationController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    lateinit var inspectorFolderController: InspectorController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var precipitationChanceController: PrecipitationPanel
        protected set
    lateinit var landscapeViewButtonsController: LandscapeEditor
        protected set
    lateinit var leftContainer: LayoutContainer
        protected set
    lateinit var bottomContainer: LayoutContainer
        protected set

    var layoutMode = 0

    protected var menuButton: RsButton? = null
    protected var alertButton: WarningButton? = null

    /** The small alert button of the actions row, made when the row first shows it. */
    fun getActionButton(): WarningButton? = alertButton

    fun setActionButton(value: WarningButton?) {
        alertButton = value
    }

    lateinit var landscapeButton: LandscapeButton
    lateinit var landActionsButton: LandscapeActionsButton
    lateinit var reportWeatherButton: WeatherReportButton
        protected set
    lateinit var radarButton: RadarButton
    lateinit var testButton: RsButton
    protected lateinit var fullScreenAlertButton: WarningButton

    lateinit var alarmPromptController: SnoozeControls
        protected set

    var weatherPanel: HeaderLocationButton? = null
        protected set
    @JvmField
    protected var timeBar: TimeBar? = null

    lateinit var eventBox: BadgeContainer

    /**
     * Holds the runner added by addGame; removeGame requires it to be non-null.
     */
    @JvmField
    protected var game: ViewRunner? = null

    private var directionalBar: Gradient? = null
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: DisplayObjectContainer
    protected lateinit var uiSchemeController: UiSchemeController
    lateinit var debugPanelController: ThunderDebugController
        protected set

    /**
     * Used as the top edge of the area where messages and heart emitters are placed.
     */
    var scrollOffset = 0f

    /**
     * Set by startPreload to floor(4 × DPI scale) on phones and floor(8 × DPI scale) elsewhere.
     * With a scale of 2.5 that gives 10 on a phone and 20 otherwise; layoutUnit copies the same
     * value.
     */
    @JvmField
    var unitSize = 0f

    @JvmField
    var layoutUnit = 0f

    // The gaps the screens lay out with: vertical ones are the unit size, side margins the layout
    // unit.
    val verticalGap: Float
        get() = unitSize

    val topEdge: Float
        get() = unitSize

    val leftMarginValue: Float
        get() = layoutUnit

    /**
     * Created by the first moveHud call and reused afterwards, so at most one HUD slide tween
     * exists.
     */
    private var offsetTween: Property? = null
    /**
     * lastOffset and animationStart are recorded by beginInspectorTransition and read by
     * setPanelsAlpha to derive the folder's open progress.
     */
    private var lastOffset = 0f
    /**
     * True from a beginInspectorTransition that chose to animate until the next
     * updateInteractivity call.
     */
    private var inspectorAnimating = false
    private var animationStart = 0f

    /**
     * Guards startPreload against a second run, and lets disposal skip its cleanup when preload
     * never ran.
     */
    protected var preloaded = false
        private set

    lateinit var hud: HudSwipePanel
        protected set
    @get:JvmName("topBarValue")
    lateinit var topBar: TopBarWidget
    lateinit var bottomInsetBar: ColorBox
    lateinit var header: HeaderBar
        protected set

    /**
     * The bar at the top of the HUD that holds the location title: the header (topBar is only the
     * status-area strip above it). Null on the TV-style screen, which has no header (its location
     * button stands alone).
     */
    fun getTopBar(): HeaderBar? = if (this::header.isInitialized) header else null

    /** The backdrop of the system status bar over the top of the HUD (topBar). */
    fun getHudBackgroundImage(): TopBarWidget = topBar

    /**
     * Asks timeBarController on every call, independently of the protected timeBar field.
     */
    fun getTimeBar(): TimeBar = timeBarController.getOrCreateView()

    /**
     * Shared data source of the egg button and every round button; updateHudConflict writes its
     * level.
     */
    lateinit var hudReadConflict: ButtonDataSource
        private set

    // Number of messages currently on screen
    internal var pendingCount = 0

    /**
     * The landscape that landscapeChangeListener is subscribed to, kept so that a later switch or
     * disposal can unsubscribe that exact one.
     */
    private var currentLandscape: Landscape? = null

    /**
     * Returns early on an unchanged value. Otherwise it pushes the new style to six controllers
     * and the side panel, then invalidates; every one of those lateinit controllers must be set
     * before this runs.
     */
    var styleIndex = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            liveButtonController.updateStyle()
            timeIndicatorController.updateStyle()
            inspectorFolderController.updateStyle()
            landscapeViewButtonsController.updateStyle()
            precipitationChanceController.updateStyle()
            infoFlowController.updateStyle()
            sidePanel.updateStyle()
            invalidate()
        }

    /**
     * Made lazily the first time isBackdropVisible changes.
     */
    private var backdrop: TextureDisplayObject? = null

    /**
     * The first change builds a sprite over the renderer's whole screen texture. It is placed 100
     * × DPI scale down on TV and 400 × DPI scale elsewhere, scaled by 1 or 0.65, and added to the
     * stage. With a scale of 2 on a non-TV device, y is 800 and the scale is 0.65. Later changes
     * only toggle its visibility.
     */
    var isBackdropVisible = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            var sprite = backdrop
            if (sprite == null) {
                val screenTexture = requireStage().getRenderer().getScreenTexture()
                val texture = AtlasUvMapper(screenTexture, Rect2(0f, 0f, screenTexture.getWidth().toFloat(), screenTexture.getHeight().toFloat()))
                sprite = TextureDisplayObject(texture)
                val dpiScale = requireStage().getUiManager().getDpiScale()
                val profile = DeviceInfo
                sprite.setY(dpiScale * (if (profile.isTv()) 100f else 400f))
                val scale = if (profile.isTv()) 1f else 0.65f
                sprite.setScaleX(scale)
                sprite.setScaleY(scale)
                requireStage().addChild(sprite)
                backdrop = sprite
            }
            sprite.setVisible(value)
        }

    val sidePanelVisible: Boolean
        get() = sidePanel.isVisible()

    /**
     * Both read through startPreload-created objects, so they are not usable before preload.
     */
    val landscapeContext: LandscapeContext
        get() = landscapeController.getContext()

    val mainController: AppWindow
        get() = screen.window

    /**
     * Called once from startPreload, after the nest, HUD, containers, adapters and egg button
     * exist, and before the debug panel is enabled and the thread controller starts.
     */
    protected abstract fun initViews()

    fun isPreloaded(): Boolean = preloaded

    /**
     * Places the HUD for the current size; runs on each validation.
     */
    protected open fun doLayout() {
    }

    /**
     * doLayout runs before firstLayout is cleared, so it can tell the first pass apart from later
     * ones.
     */
    override fun onValidate() {
        doLayout()
        firstLayout = false
    }

    /**
     * Asks for a new layout of the HUD.
     */
    fun refreshLayout() {
        invalidate()
    }

    /**
     * Builds a HeroAnimation centred horizontally over the screen, growing from 1.2 to 2.4 scale
     * over 4000 ms. Its colour and alpha come from the UI manager's scheme properties.
     */
    private fun createMessage(text: String): HeroAnimation {
        val uiManager = screen.stage.getUiManager()
        val textStyle = uiManager.requireLayout
        val landscapeView = getLandscape().requireView()
        val content = landscapeView.landscapeContainer.getContainer()
        // The horizon y is in landscape-content coordinates. It is mapped through global space
        // into this screen's space so it can be compared with scrollOffset.
        val point = Vec2(0f, landscapeView.getHorizonY().toFloat())
        content.localToGlobal(point, point)
        globalToLocal(point, point)
        val horizonY = point.values[1]
        val message = HeroAnimation(textStyle, this)
        message.x = getWidth() / 2f
        message.y = scrollOffset
        // A NaN horizon leaves the message at scrollOffset. For example, with scrollOffset 100 and
        // horizon 600 the message sits at 100 + 500 × 0.2 = 200; with a horizon above the top it
        // stays at 100.
        if (!horizonY.isNaN()) {
            val top = scrollOffset
            if (top < horizonY) {
                // Shift the message part of the way towards the horizon
                message.y = top + (horizonY - top) * 0.2f
            }
        }
        message.pivotMode = 1
        message.startScale = 1.2f
        message.endScale = 2.4f
        message.duration = 4000L
        // The cast throws if the alpha property is missing or is not a Float.
        val alpha = uiManager.getProperty("alpha") as Float
        val color = uiManager.getProperty("color")
        // The scheme's properties are recorded under "scheme" before throwing, so the error report
        // carries the scheme that lacked a colour.
        if (color == null) {
            ErrorReporter.setParam("scheme", uiManager.properties.toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        message.color = color as Int
        message.alpha = alpha
        val textField = message.text
        textField.setText(text)
        // The text wraps at 600 units scaled by DPI, so 1200 at a scale of 2.
        textField.setMaxWidth(600 * uiManager.getDpiScale())
        // The landscape overlay layer fades to 0 over 1000 ms as soon as the message is built. It
        // fades back to 1 over 2000 ms when the message fires fadeOutEvent, unless the screen was
        // disposed by then.
        val overlayLayer = getLandscape().requireView().getOverlayLayer()
        val fadeOut = ObjectTweens.alphaTween(overlayLayer)
        fadeOut.setTarget(0f)
        fadeOut.setDuration(1000L)
        fadeOut.start()
        message.fadeOutEvent.once(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed()) {
                    val fadeIn = ObjectTweens.alphaTween(overlayLayer)
                    fadeIn.setTarget(1f)
                    fadeIn.setDuration(2000L)
                    fadeIn.start()
                }
            }
        })
        return message
    }

    /**
     * In this class createContentRoot returns null, so the content-root branches of the D-pad
     * handlers act only where a subclass overrides it.
     */
    private fun currentFocus(): DisplayObject? {
        return createContentRoot()
    }

    /**
     * stateChanged fires only when the count crosses zero. Going 0→1 or 1→0 dispatches it; 1→2 or
     * 2→1 does not.
     */
    internal fun updatePendingCount(count: Int) {
        if (pendingCount == count) {
            return
        }
        val wasPending = hasPendingMessages()
        pendingCount = count
        if (wasPending != hasPendingMessages()) {
            stateChanged.dispatch()
        }
    }

    /**
     * The double touch is marked consumed while the window's model is open, and left unconsumed
     * otherwise.
     */
    internal fun onDoubleTouch(e: Event?) {
        val isLocked = mainController.isModelOpen
        (e as Event).consumed = isLocked
    }

    /**
     * Events that are already consumed, and any action other than 0, are ignored. Codes 19 and 20
     * go to the D-pad handlers, and 68 toggles the debug window on a later main-thread turn.
     */
    internal fun onKey(e: KeyEvent2) {
        val keyCode = e.getKeyCode()
        val action = e.getAction()
        if (e.consumed) {
            return
        }
        if (action != 0) {
            return
        }
        when (keyCode) {
            19 -> onDpadUp(e)
            20 -> onDpadDown(e)
            68 -> mainThread().post { mainController.getDebugWindow().toggle() }
        }
    }

    /**
     * If the time bar holds focus, it releases it and landscapeButton becomes focusable.
     * Otherwise, when a content root exists, the live button is made focusable if it is enabled.
     * The event is consumed in both branches, even when the button is disabled.
     */
    private fun onDpadDown(e: KeyEvent2) {
        if (timeBarController.getView().isFocused()) {
            timeBarController.getView().setFocused(false)
            landscapeButton.setFocusable(true)
            e.consumed = true
        } else if (currentFocus() != null) {
            if (liveButtonController.button.isEnabled()) {
                liveButtonController.button.setFocusable(true)
            }
            e.consumed = true
        }
    }

    /**
     * Focuses the time bar and consumes the key whenever a content root exists; otherwise the key
     * passes on.
     */
    private fun onDpadUp(e: KeyEvent2) {
        if (currentFocus() != null) {
            timeBarController.getView().setFocused(true)
            e.consumed = true
        }
    }

    internal fun onWindowModeChange() {
        invalidate()
    }

    internal fun onSafeInsetsChange() {
        invalidate()
    }

    /**
     * Defaults to placement 1, which puts the glass above the HUD.
     */
    fun showDimGlass(visible: Boolean) {
        showDimGlass(visible, 1)
    }

    /**
     * setGlassVisible zeroes the alpha first, and this method then raises it to 0.5 with colour 0,
     * so the dim glass ends half-opaque.
     */
    fun showDimGlass(visible: Boolean, placement: Int) {
        setGlassVisible(visible, placement)
        dimOverlay.setAlpha(0.5f)
        dimOverlay.setColor(0)
        invalidate()
    }

    // placement 1 puts the glass above the HUD, otherwise below it
    fun setGlassVisible(visible: Boolean, placement: Int = 2) {
        // Called on its own, this leaves the glass fully transparent but still interactive.
        // Placement 1 inserts it just after the HUD's child index, above the HUD; any other value
        // uses the HUD's own index, below it. Note the default here is 2, unlike showDimGlass's 1.
        dimOverlay.setAlpha(0f)
        val index = if (placement == 1) getChildren().indexOf(hud) + 1 else getChildren().indexOf(hud)
        addOrRemoveChild(this, dimOverlay, visible, index)
        invalidate()
    }

    /**
     * Ignores a target equal to the current one. The first call builds a 250 ms y tween and sets
     * the HUD straight to y, so the first placement does not visibly slide. Later calls cancel a
     * running tween and restart it toward the new target from the HUD's current position.
     */
    protected fun moveHud(y: Float) {
        if (targetY != y) {
            targetY = y
            var tween = offsetTween
            if (tween == null) {
                tween = yTween(hud)
                tween.setDuration(250L)
                offsetTween = tween
                hud.setY(y)
            }
            tween.setTarget(y)
            if (tween.isRunning()) {
                tween.cancel()
            }
            tween.start()
        }
    }

    /**
     * Throws IllegalStateException when no game was added; the game field keeps its reference
     * after removal.
     */
    fun removeGame() {
        val game = checkNotNull(this.game)
        removeChild(game)
        invalidate()
    }

    open fun startPreload(preloadTask: WindowPreloadTask) {
        // A second call throws IllegalStateException.
        check(!preloaded)
        preloaded = true

        val stage = requireStage()
        val uiManager = stage.getUiManager()
        val dpiScale = uiManager.getDpiScale()
        // For example, a DPI scale of 1.5 gives floor(6) = 6 on a phone and floor(12) = 12
        // elsewhere.
        unitSize = floor(4 * dpiScale)
        if (!DeviceInfo.isPhone()) {
            unitSize = floor(8 * dpiScale)
        }
        layoutUnit = unitSize
        hud = HudSwipePanel(this)
        hud.setName("hud")

        // The landscape-switch callback is registered before the current landscape is read and
        // subscribed, so a switch after this point moves the subscription.
        landscapeNest = ScreenController(preloadTask.landscapeContext)
        p("After LandscapeNest created, landscapeNest=" + landscapeNest)
        landscapeNest.landscapeChange.listen(landscapeSelectedCallback)
        val contextLandscape = landscapeNest.getLandscape()
        contextLandscape.landscapeChangeSignal.addListener(landscapeChangeListener)
        // Attached here and detached in doBeforeChildrenDispose.
        val schemeController = UiSchemeController(uiManager, landscapeNest)
        schemeController.attach()
        uiSchemeController = schemeController
        hudReadConflict = ButtonDataSource()

        landscapeController = LandscapeController(screen, landscapeNest, preloadTask.landscapeContext)
        landscapeController.selectLandscape(preloadTask.getLandscape())
        // Records the landscape subscribed above, so that the next switch or disposal unsubscribes
        // that same one.
        currentLandscape = contextLandscape

        // The nest is added before the HUD so the HUD draws over it; setGlassVisible positions the
        // glass relative to the HUD's index.
        addChild(landscapeNest)

        refreshSwitchController = PullRefreshController(this)
        landscapeNest.controller.goLiveRequested.connectFunction(DoubleTouchAdapter(this))

        addChild(hud)

        copyrightBar = CopyrightBar(this)

        eventBox = BadgeContainer(screen)

        // The left column and the bottom flow both invalidate the screen whenever their auto size
        // changes; those listeners are removed on disposal.
        val squareLayout = ColumnLayout()
        squareLayout.setGap(unitSize)
        leftContainer = LayoutContainer(squareLayout)
        leftContainer.setName("leftContainer")
        leftContainer.setAutoSize(true)
        leftContainer.sizeChanged.addListener(stageSizeListener)

        val flowLayout = FlowLayout()
        flowLayout.setGap(layoutUnit)
        bottomContainer = LayoutContainer(flowLayout)
        bottomContainer.setName("bottomContainer")
        bottomContainer.setAutoSize(true)
        bottomContainer.sizeChanged.addListener(stageSizeListener)

        nanoMonitor = NanoMonitor()
        // Window-mode, safe-inset and stage child-event adapters are registered here; disposal
        // removes counterparts built from the same screen.
        mainController.getOnWindowModeChange().add(WindowModeAdapter(this))
        mainController.onSafeInsetsChange.add(SafeInsetsAdapter(this))
        stage.childEvents.connectFunction(KeyAdapter(this))

        // The egg button shares hudReadConflict with the round buttons and shows the "egg" sprite
        // at 0.4 scale. Pressing it toggles the debug window on a later main-thread turn, the same
        // as key code 68.
        val eggButton = RsButton()
        eggButton.dataSource = hudReadConflict
        eggButton.setStyleName("round-button")
        val eggIcon = YoStage.getInstance().uiAtlas.createSprite("egg")
        eggIcon.setScale(0.4f)
        eggButton.content = eggIcon
        eggButton.onPress.add {
            mainThread().post { mainController.getDebugWindow().toggle() }
        }
        testButton = eggButton

        initViews()

        // Enabled only after the subclass views exist; the thread controller starts last, once
        // everything is built.
        debugPanelController = ThunderDebugController(screen)
        debugPanelController.enableDebugPanel()

        threadController.start()
    }

    /**
     * Invalidates and then validates immediately, so the layout that includes the game has run
     * before this returns.
     */
    fun addGame(game: ViewRunner) {
        addChild(game)
        this.game = game
        invalidate()
        validate()
    }

    override fun doBeforeChildrenDispose() {
        // Skipped when preload never ran, since the lateinit members read here would then throw.
        if (preloaded) {
            dimOverlay.dispose()
            landscapeNest.controller.goLiveRequested.disconnectFunction(DoubleTouchAdapter2(this))
            uiSchemeController.detach()
            eventBox.dispose()
            leftContainer.sizeChanged.remove(stageSizeListener)
            bottomContainer.sizeChanged.remove(stageSizeListener)
            nanoMonitor.dispose()
            debugPanelController.disableDebugPanel()
            refreshSwitchController.dispose()
            landscapeController.dispose()
            // Unsubscribes from the tracked landscape and clears it, so the change listener holds
            // no landscape after disposal.
            val landscape = currentLandscape
            if (landscape != null) {
                landscape.landscapeChangeSignal.unsubscribe(landscapeChangeListener)
                currentLandscape = null
            }
            landscapeNest.landscapeChange.unlisten(landscapeSelectedCallback)
            alertButton = null
            mainController.getOnWindowModeChange().remove(WindowModeAdapter2(this))
            mainController.onSafeInsetsChange.remove(SafeInsetsAdapter2(this))
            requireStage().childEvents.disconnectFunction(KeyAdapter2(this))
        }
    }

    /**
     * The area spans the full width from scrollOffset down. It stops at the horizon when the
     * horizon lies below scrollOffset, and otherwise keeps the whole screen height.
     */
    fun createHeartEmitter(): SparkleEmitter {
        val width = getWidth()
        var height = getHeight()
        var top = scrollOffset
        val landscapeView = getLandscape().requireView()
        val content = landscapeView.landscapeContainer.getContainer()
        val point = Vec2()
        val horizonY = landscapeView.getHorizonY().toFloat()
        point.values[1] = horizonY
        content.localToGlobal(point, point)
        globalToLocal(point, point)
        val localHorizonY = point.values[1]
        if (!localHorizonY.isNaN() && scrollOffset < localHorizonY) {
            height = localHorizonY - top
        }

        val stage = checkNotNull(getStage())
        val dpiScale = stage.getUiManager().getDpiScale()
        // With a DPI scale of 2 the minimum is 400. A 300-high area has its top moved up by 50 and
        // its height set to 400, so its bottom also ends 50 lower.
        val minHeight = 200 * dpiScale
        if (height < minHeight) {
            // expand the area upwards
            top -= (minHeight - height) / 2
            height = minHeight
        }

        val emitter = SparkleEmitter(landscapeController.getContext())
        emitter.sparkSymbol = "Heart"
        emitter.setX(0f)
        emitter.setY(top)
        emitter.setWidth(width)
        emitter.setHeight(height)
        // Throws if the shared sprite tree is not loaded. A heart symbol is built only to read its
        // width: minScale makes a spark 20 × DPI scale wide, so a scale of 2 with an 80-wide
        // symbol gives 0.5, with a maxScale of 1.0.
        val spriteTree = checkNotNull(YoStage.instance.textureRepo.landscapeShareTask.spriteTree)
        val symbol = spriteTree.createDisplayObject(emitter.sparkSymbol)
        emitter.minScale = 20 * dpiScale / (symbol as TextureDisplayObject).getWidth()
        emitter.maxScale = emitter.minScale * 2f
        // Sparks are dimmer at night (0.15 against 0.45 alpha); each lasts 6000 ms, with at most 7
        // at a time.
        emitter.maxAlpha = if (landscapeContext.momentModel.isNight()) 0.15f else 0.45f
        emitter.sparkDuration = 6000L
        emitter.maxSparks = 7
        return emitter
    }

    /**
     * Builds a focusable round button with the vertical-more icon and 4 × DPI scale padding, and
     * appends it to actionsContainer. Pressing it runs landscapeLoadListener, and its data source
     * is hudReadConflict.
     */
    protected fun createRoundButton(index: Int): RsButton {
        val dpiScale = requireStage().getUiManager().getDpiScale()
        val selectContextButton = RsButton()
        val atlas = YoStage.getInstance().uiAtlas
        selectContextButton.setStyleName("round-button")
        selectContextButton.onPress.addListener(landscapeLoadListener)
        actionsContainer.addChild(selectContextButton)
        selectContextButton.setFocusable(true)
        selectContextButton.content = TextureDisplayObject(atlas.requireRegion("ic_more_vert_white_24dp"))
        val padding = 4 * dpiScale
        selectContextButton.setHorizontalPadding(padding)
        selectContextButton.setVerticalPadding(padding)
        selectContextButton.dataSource = hudReadConflict
        return selectContextButton
    }

    /**
     * Ends a HUD transition. If the inspector was animating, it stops: at exactly 0 or 1 its
     * layout is paused, otherwise it animates open when more than half open and closed when not.
     */
    fun updateInteractivity(progress: Float) {
        val folderProgress = inspectorFolderController.openProgress
        val isMostlyOpen = folderProgress > 0.5
        if (inspectorAnimating) {
            inspectorAnimating = false
            inspectorFolderController.setAnimating(false)
            if (folderProgress == 0f || folderProgress == 1f) {
                inspectorFolderController.pauseLayout()
            } else {
                inspectorFolderController.animateOpen(isMostlyOpen)
            }
        }
        forecastPanelController.view.setInteractive(true)
        timeBarController.getView().setInteractive(true)
        // Outside TV, and unless pauseCount is 2, the actions container becomes interactive again
        // but stays visible only when progress is past 0.5.
        if (!DeviceInfo.isTv() && mainController.pauseCount != 2) {
            actionsContainer.setInteractive(true)
            actionsContainer.setVisible(progress > 0.5f)
        }
        sidePanel.setInteractive(true)
    }

    /**
     * Fades the panels together with the transition progress. The side panel and the weather panel
     * are faded only while visible.
     */
    open fun setPanelsAlpha(progress: Float) {
        timeBarController.getView().cursor.setFraction(progress)
        timeBarController.getView().setAlpha(progress)

        forecastPanelController.view.setAlpha(progress)
        if (!DeviceInfo.isTv()) {
            actionsContainer.setAlpha(progress)
        }
        if (sidePanel.isVisible()) {
            sidePanel.setAlpha(progress)
        }
        val panel = weatherPanel
        if (panel != null && panel.isVisible()) {
            panel.setAlpha(progress)
        }

        if (inspectorAnimating) {
            // The folder follows the drag relative to where it began, clamped to 0–1. For example,
            // animationStart 0, lastOffset 0.2 and progress 0.7 give 0.5; progress 1.5 gives 1.
            val folderProgress = 1.0f.coerceAtMost(0.0f.coerceAtLeast(animationStart + progress - lastOffset))
            inspectorFolderController.setOpenProgress(folderProgress)
        }
    }

    /**
     * Returns null in this class; currentFocus uses it to decide whether the D-pad handlers act.
     */
    protected open fun createContentRoot(): DisplayObject? {
        return null
    }

    /**
     * Starts a HUD transition at offset. It throws if the inspector is null. It disables the
     * panels' interaction until updateInteractivity, and outside TV (unless pauseCount is 2) it
     * keeps the actions container visible throughout.
     */
    fun beginInspectorTransition(offset: Float, toOpen: Boolean) {
        val stage = requireStage()
        lastOffset = offset
        val isLandscapeOrientation = stage.isLandscape()
        val profile = DeviceInfo
        // Only a phone in portrait orientation disallows animating the inspector.
        val allowed = if (profile.isPhone() && !isLandscapeOrientation) 0 else 1
        val inspector = checkNotNull(inspectorFolderController.inspector)
        // The inspector animates only when this is allowed, when its layout is ready or the
        // inspector option is visible, and when its full mode differs from the requested state.
        val animating = allowed != 0 &&
            (inspectorFolderController.isLayoutReady || UiOptions.Hud.inspector.isVisible) &&
            inspectorFolderController.inspectorPanel.fullMode != toOpen

        inspectorAnimating = animating
        if (animating) {
            if (!toOpen) {
                inspectorFolderController.inspectorPanel.setPressed(false)
            }
            // Starts from 1 or 0 according to the full mode, unless the layout is ready, in which
            // case it starts from the folder's actual open progress.
            animationStart = if (inspectorFolderController.inspectorPanel.fullMode) 1f else 0f
            if (inspectorFolderController.isLayoutReady) {
                animationStart = inspectorFolderController.openProgress
            }
            inspectorFolderController.setAnimating(true)
            inspectorFolderController.ensureLayout(toOpen)
        }
        forecastPanelController.view.setInteractive(false)
        timeBarController.getView().setInteractive(false)
        if (!profile.isTv() && mainController.pauseCount != 2) {
            actionsContainer.setInteractive(false)
            actionsContainer.setVisible(true)
        }
        sidePanel.setInteractive(false)
    }

    fun hasPendingMessages(): Boolean {
        return pendingCount != 0
    }

    /** The messages shown over the landscape now; panels below them keep out of the way. */
    fun getOverlayCount(): Int = pendingCount

    /**
     * Messages in start order; each is removed when it finishes, so the last entry is the newest
     * one still shown.
     */
    private val shownMessages = ArrayList<HeroAnimation>()

    /** The newest message still shown over the landscape, null when none. */
    fun getCurrentMessage(): HeroAnimation? = shownMessages.lastOrNull()

    /** The window's navigation around the landscape (glView.ui.navigation). */
    val navigation: xd.WindowUi.Navigation
        get() = screen.ui.navigation

    /** True until the first layout of the HUD has run. */
    protected var firstLayout = true

    /**
     * The JVM getter name differs so it does not clash with the isRegularMode() function of the
     * same signature.
     */
    @get:JvmName("regularMode")
    val isRegularMode: Boolean
        get() = isRegularMode()

    fun isRegularMode(): Boolean {
        return mainController.windowMode == AppWindow.WindowMode.REGULAR
    }

    fun onContentChange() {
        updateHudConflict()
    }

    /**
     * The count is raised before start, so listeners to stateChanged learn of the message before
     * it plays. It is lowered when the message fires finishedEvent.
     */
    fun showMessage(text: String) {
        val message = createMessage(text)
        shownMessages.add(message)
        message.finishedEvent.once(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                shownMessages.remove(message)
                updatePendingCount(pendingCount - 1)
            }
        })
        updatePendingCount(pendingCount + 1)
        message.start()
    }

    /**
     * Passes the landscape's HUD conflict level, in stage coordinates, to [hudReadConflict]; -1 when there is none.
     */
    open fun updateHudConflict() {
        if (getHeight().isNaN()) {
            return
        }
        val definition = checkNotNull(getLandscape().getInfo())
        val hudConflictLevel = definition.manifest.defaultView.getHudConflictLevel()
        var level = -1
        if (hudConflictLevel != -1) {
            val landscapeView = getLandscape().requireView()
            val content = landscapeView.landscapeContainer.getContainer()
            level = (getHeight() + content.getScale() * (-landscapeView.getViewHeight() + hudConflictLevel * landscapeView.getViewScale())).toInt()
        }
        hudReadConflict.setLevel(level)
    }

    /**
     * Creates the gradient, with direction 3, on first call and returns the same instance
     * afterwards.
     */
    protected fun getDirectionalBar(): Gradient {
        var bar = directionalBar
        if (bar == null) {
            bar = Gradient()
            bar.setDirection(3)
            directionalBar = bar
        }
        return bar
    }

    /**
     * PhoneScreen's names for two parts made in startPreload: the badge row above the bottom bars
     * ([eventBox], started when first shown) and, while the event inspector is on, the egg button
     * that toggles the debug window ([testButton]).
     */
    val swipeIndicator: BadgeContainer
        get() = eventBox

    val bottomDisplay: RsButton
        get() = testButton

    /**
     * Space kept free under the HUD's bottom row for a view the window lays over the bottom edge of
     * the screen from outside the stage; 0 while there is none.
     */
    var overlayHeight = 0f

    fun getBottomPadding(): Float = overlayHeight

    /**
     * The HUD's footprint over the landscape as the screen last laid it out. Its height is kept
     * free at the top of the sky (the sun stays below it: LandscapeContext.horizonOffset).
     */
    inner class HudFootprint {
        /**
         * hudWidth is a plain field, while hudHeight is stored as the landscape context's
         * horizonOffset. Reading truncates toward zero, so 123.7 reads as 123.
         */
        var hudWidth = 0f

        var hudHeight: Int
            get() = landscapeContext.horizonOffset.toInt()
            set(value) {
                landscapeContext.horizonOffset = value.toFloat()
            }
    }

    /**
     * Reads and writes of hudHeight go through landscapeContext, so they need landscapeController
     * and therefore a finished startPreload.
     */
    val landscapeModel = HudFootprint()

    /**
     * -1 means no visible height has been set; applyBounds then uses a zero inset.
     */
    private var nestVisibleHeight = -1

    /** The height of the nest left visible above the bars laid over its bottom edge. */
    protected fun ScreenController.setScreenHeight(value: Int) {
        // Takes effect only when applyBounds next runs.
        nestVisibleHeight = value
    }

    /** The same, as the tablet screen names it. */
    protected fun ScreenController.setVisibleHeight(value: Int) = setScreenHeight(value)

    /**
     * Lays the nest out at the bounds just set. The strip that the bars hide under the visible
     * height stays free of the landscape's undisclosed area (the context's bottom inset).
     */
    protected fun ScreenController.applyBounds() {
        val h = getHeight()
        // For example, height 900 with visible height 800 gives an inset of 100, while a visible
        // height of 950 gives 0 through max.
        context.bottomInset = if (nestVisibleHeight < 0 || h.isNaN()) 0f else kotlin.math.max(0f, h - nestVisibleHeight)
        validate()
    }

    /** The nest the landscape controller shows its landscape in. */
    protected fun LandscapeController.getView(): ScreenController = screen

    /** The same nest, as the TV screen names it. */
    protected fun LandscapeController.getLandscapeView(): ScreenController = screen

    /** The landscape context the nest shows its landscapes in. */
    protected fun ScreenController.getContext(): LandscapeContext = context

    /** The batched actions of the screen's thread; update() applies them. */
    protected val rs.core.thread.ThreadController.mainThread: rs.core.thread.Deferrer
        get() = taskQueue

    /**
     * Applies the deferred actions queued on the deferrer.
     */
    protected fun rs.core.thread.Deferrer.update() = scheduleApply()

    companion object
}
