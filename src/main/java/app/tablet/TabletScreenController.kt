/*
 * The tablet HUD screen: initViews builds the sub-controllers, a row of round buttons (tvButtons)
 * and the panels on the hud, and hooks each button to a listener that posts its action to the main
 * thread. doLayout then places everything from the top down: the forecastPanelController view, the
 * time bar, the inspector folder, the button row, the time indicator, the precipitation box, the
 * live button and the info flow, then the nano monitor, event badges and landscape view. doLayout
 * also records the hidden and shown positions that setPanelsAlpha slides between. An options
 * listener, added and removed on the main thread, relayouts on any option change, and
 * doBeforeChildrenDispose undoes the subscriptions before the controllers are disposed.
 */
package app.tablet

import landscape.YoStage
import util.MathUtil
import runtime.Clock
import debug.DebugFlags
import kotlin.math.floor
import kotlin.math.max
import app.button.RsButton
import app.locale.LocaleManager
import app.landscape.effects.MiniInspectorView
import graphics.math.Vec2
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.LayoutContainer
import device.DeviceInfo
import app.info.ClassicInspector
import layout.LayoutOptions
import xd.YoGlView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

class TabletScreenController(view: YoGlView) : LandscapeHudScreen(view) {
    /**
     * These are whole pixels, each at least one unitSize and at least the matching inset; they are
     * set in initViews.
     */
    private var sideMargin = 0
    private var topMargin = 0
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * These are end points computed in doLayout that setPanelsAlpha blends: X for the button row,
     * Y for the time indicator.
     */
    private var buttonsVisibleX = 0f
    private var buttonsHiddenX = 0f
    private var buttonsExpandedY = 0f
    private var buttonsBaseY = 0f
    /**
     * This is set only when DebugFlags.isDebug; otherwise it stays null.
     */
    var eggButton: RsButton? = null
        private set
    private var optionsPanel: TvHomeButton? = null
    /**
     * The x and y values are 2.5% of the screen width and height, used for the margins and to lift
     * the event badges off the bottom edge.
     */
    private val insets = Vec2(0f, 0f)

    private val optionsListener = object : SimpleEventListener {
        override fun onEvent() {
            threadController.post { refreshLayout() }
        }
    }

    /**
     * Button handlers only post their action to the main thread and do no work in the press
     * callback itself.
     */
    private val reloadListener =
        object : ObjectEventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                Clock.getMainThreadController().post {
                    view.startLoading()
                }
            }
        }

    private val settingsListener =
        object : ObjectEventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                Clock.getMainThreadController().post {
                    view.settings.openSettings()
                }
            }
        }

    private val menuListener =
        object : ObjectEventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                Clock.getMainThreadController().post {
                    view.settings.openMenu(moreMenuMode)
                }
            }
        }

    private val eggListener =
        object : ObjectEventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                Clock.getMainThreadController().post {
                    navigation.landscapeController.showEgg()
                }
            }
        }

    private val locationListener =
        object : ObjectEventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                // The resolved location id is read at press time; a null id throws before anything
                // is posted.
                val s = view.clientData.location.getResolvedId()
                    ?: throw IllegalStateException("Required value was null.")
                Clock.getMainThreadController().post {
                    val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(s)
                    view.settings.sendRequest(landscapeId, HashMap(), null)
                }
            }
        }

    private var selectListener: ObjectEventListener<RsButton> =
        object : ObjectEventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                Clock.getMainThreadController().post {
                    // The screen may be disposed between the press and the posted block running,
                    // so the block checks before it touches navigation.
                    if (isDisposed()) {
                        return@post
                    }
                    val id = navigation
                        .getLandscapeView()
                        .getLandscape()
                        .getInfo()
                        .getId()
                    navigation
                        .landscapeController
                        .selectLandscape(id)
                }
            }
        }

    override fun doBeforeChildrenDispose() {
        // The refresh action is removed from the header button's blink controller before that
        // button is disposed.
        val w = weatherPanel
        if (w != null) {
            w.blinkController.remove(refreshAction)
            w.dispose()
            weatherPanel = null
        }
        optionsPanel?.onPress?.unsubscribe(selectListener)
        forecastPanelController.dispose()
        timeBarController.dispose()
        timeIndicatorController.dispose()
        inspectorFolderController.dispose()
        liveButtonController.dispose()
        // The layout listener comes off the precipitation box before the panel itself is disposed.
        precipitationChanceController.box.sizeChanged.unsubscribe(redrawListener)
        precipitationChanceController.dispose()
        // Unsubscribing is posted to the main thread, matching the posted subscribe in initViews.
        Clock.getMainThreadController().post {
            YoModel.options.onChange.unsubscribe(optionsListener)
        }
        super.doBeforeChildrenDispose()
    }

    override fun initViews() {
        val stage = requireStage()
        hud.setSwipeEnabled(true)
        val e = stage.getUiManager().getDpiScale()
        // For example, a 1920x1080 screen gives insets of 48 and 27, and a DPI scale of 2 gives
        // unitSize 16, so sideMargin is 48 and topMargin is 27.
        insets
            .getValues()[0] = DeviceInfo.screenWidth * 0.025f
        insets
            .getValues()[1] = DeviceInfo.screenHeight * 0.025f
        layoutUnit = 8 * e
        unitSize = 8 * e
        sideMargin =
            MathUtil.coerceAtLeast(
                unitSize,
                insets
                    .getValues()[0],
            ).toInt()
        topMargin =
            MathUtil.coerceAtLeast(
                unitSize,
                insets
                    .getValues()[1],
            ).toInt()
        timeBarController = RootViewBinder(getView())
        timeIndicatorController = HeaderLocationController(this)
        val moment = getView().clientData.momentModel
        val timebarView = ClassicInspector(moment)
        timebarView.isTvMode = true
        timebarView.setInteractive(true)
        val miniInspector = MiniInspectorView(moment)
        inspectorFolderController = InspectorController(this, timebarView, miniInspector)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationPanel(this)
        // When the precipitation box changes size, redrawListener is invoked so the rows below it
        // can move.
        precipitationChanceController.box.sizeChanged.addListenerNow(redrawListener)
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(timeBarController.getOrCreateView())
        forecastPanelController = LicenseStatusController(getView())
        forecastPanelController.getOrCreateView().setTimeBar(timeBarController.getOrCreateView())
        hud.addChild(forecastPanelController.getOrCreateView())
        val forecastPanel = forecastPanelController.view
        forecastPanel.setCompactMode(true)
        forecastPanel.leftPadding = (10 * e).toInt()
        forecastPanel.rightPadding = 0
        forecastPanel.setBackgroundVisible(false)
        val layout = LayoutOptions()
        layout.setGap(unitSize)
        layout.setAlignment(2)
        tvButtons = LayoutContainer(layout)
        hud.addChild(tvButtons)
        val atlas = YoStage.getInstance().uiAtlas
        // When the view's mode is 2, the whole button row is hidden, each button is hidden, and
        // the header location button is not interactive.
        tvButtons.setVisible(getView().getMode() != 2)
        landscapeButton = LandscapeButton(getView())
        val landscapeBtn = landscapeButton
        tvButtons.addChild(landscapeBtn)
        if (getView().getMode() == 2) {
            landscapeBtn.setVisible(false)
        }
        landscapeBtn.onPress.addListenerNow(locationListener)
        var button: RsButton = RsButton()
        button.setStyleName("round-button")
        button.initialize()
        val reloadTexture = atlas.requireRegion("reload")
        button.content = TextureDisplayObject(reloadTexture)
        button.dataSource = hudReadConflict
        tvButtons.addChild(button)
        if (getView().getMode() == 2) {
            button.setVisible(false)
        }
        button.onPress.addListenerNow(reloadListener)
        button = RsButton()
        button.setStyleName("round-button")
        button.initialize()
        var texture = atlas.requireRegion("tv-settings")
        button.content = TextureDisplayObject(texture)
        button.dataSource = hudReadConflict
        tvButtons.addChild(button)
        if (getView().getMode() == 2) {
            button.setVisible(false)
        }
        button.onPress.addListenerNow(settingsListener)
        // The header location and home buttons share a height of 53 DPI units, which is 106 px at
        // scale 2.
        val buttonHeight = 53 * e
        val hlButton = HeaderLocationButton(getView())
        hlButton.setHeight(buttonHeight)
        hlButton.setInteractive(getView().getMode() != 2)
        hlButton.setMinWidth(100 * e)
        // The same refreshAction is removed from this blink controller in doBeforeChildrenDispose.
        hlButton.blinkController.add(refreshAction)
        tvButtons.addChild(hlButton)
        weatherPanel = hlButton
        val optionsButton = TvHomeButton(getView())
        optionsPanel = optionsButton
        optionsButton.setHeight(buttonHeight)
        optionsButton.leftPadding = 16 * e
        optionsButton.onPress.addListenerNow(selectListener)
        optionsPanel = optionsButton
        tvButtons.addChild(optionsButton)
        // The egg and more-menu buttons exist only in debug builds; the egg button is also kept in
        // eggButton.
        if (DebugFlags.isDebug) {
            val egg = RsButton()
            egg.setStyleName("round-button")
            egg.initialize()
            val eggTexture = atlas.requireRegion("egg")
            egg.content = TextureDisplayObject(eggTexture)
            egg.dataSource = hudReadConflict
            tvButtons.addChild(egg)
            if (getView().getMode() == 2) {
                egg.setVisible(false)
            }
            egg.onPress.addListenerNow(eggListener)
            eggButton = egg
            val menu = RsButton()
            menu.setStyleName("round-button")
            menu.initialize()
            texture = atlas.requireRegion("ic_more_vert_white_24dp")
            menu.content = TextureDisplayObject(texture)
            menu.dataSource = hudReadConflict
            tvButtons.addChild(menu)
            if (getView().getMode() == 2) {
                menu.setVisible(false)
            }
            menu.onPress.addListenerNow(menuListener)
        }
        hud.addChild(timeIndicatorController.ensureView())
        val hudVisible = UiOptions.hud.isVisible
        // With the HUD hidden, the swipe starts on cell 1; with it shown, on cell 0.
        val page = if (!hudVisible) 1 else 0
        hud.swipeController.cellIndex = page
        Clock.getMainThreadController().post {
            YoModel.options.onChange.addListenerNow(optionsListener)
        }
    }

    /**
     * An alpha of 0 puts the row at buttonsHiddenX and 1 at buttonsVisibleX. With hidden at -300
     * and visible at 48, an alpha of 0.5 gives -126; the time indicator moves the same way between
     * the base and expanded Y.
     */
    override fun setPanelsAlpha(alpha: Float) {
        super.setPanelsAlpha(alpha)
        tvButtons.setX(buttonsHiddenX + (buttonsVisibleX - buttonsHiddenX) * alpha)
        val ti = timeIndicatorController.getView()
        ti.setY(buttonsBaseY + (buttonsExpandedY - buttonsBaseY) * alpha)
    }

    /**
     * This returns the first child of the button row that is a focusable RsButton, or null if
     * there is none.
     */
    override fun createContentRoot(): DisplayObject? {
        val iterator = tvButtons.getChildren().iterator()
        var result: DisplayObject? = null
        while (true) {
            if (!iterator.hasNext()) {
                break
            }
            val element = iterator.next()
            if (element is RsButton && element.isFocusable()) {
                result = element
                break
            }
        }
        return result
    }

    override fun doLayout() {
        super.doLayout()
        val stage = getStage() ?: error("Required value was null.")
        val isRtl = LocaleManager.isRtl
        val e = stage.getUiManager().getDpiScale()
        val hudVisible = UiOptions.hud.isVisible
        val w = getWidth()
        val h = getHeight()
        // A zero-size screen is logged and layout stops, so earlier positions stay as they were.
        if (w == 0f || h == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h)
            return
        }
        val timeBarTop = topMargin.toFloat()
        val licensePanel = forecastPanelController.getOrCreateView()
        licensePanel.setVisible(true)
        licensePanel.setCollapsible(false)
        // At scale 2, the panel height is floor(160) = 160 and the time column is floor(228 + 20)
        // = 248.
        licensePanel.setHeight(floor(80 * e.toDouble()).toInt().toFloat())
        licensePanel.setWidth(w - 2f * sideMargin)
        licensePanel.setTimeColumnWidth(floor(114 * e + 10 * e))
        licensePanel.validate()
        licensePanel.setX(sideMargin.toFloat())
        licensePanel.setY(floor(timeBarTop.toDouble()).toFloat())
        var belowY = timeBarTop + licensePanel.getHeight()

        val timeBar = timeBarController.getOrCreateView()
        timeBar.setVisible(true)
        val timeBarInset = 20 * e
        timeBarController.getOrCreateView().setLeftInset(
            sideMargin + timeBarInset,
        )
        timeBar.setWidth(w - 2f * sideMargin)
        timeBar.validate()
        timeBar.setX(sideMargin.toFloat())
        timeBar.setY(floor(belowY.toDouble()).toFloat())
        belowY += timeBar.getHeight()

        // Swiping covers the forecast panel and the time bar, down to the time bar's bottom edge.
        hud.setSwipeRange(belowY)

        var y = belowY
        // A hidden HUD moves the target up by the whole header plus half a DPI unit. For example,
        // belowY 300 at scale 2 gives floor(-301) = -301; screenshot mode moves it a further 800
        // up.
        if (!hudVisible) {
            y = floor(-y - 0.5f * e.toDouble()).toFloat()
            if (DebugFlags.isScreenshotMode) {
                y -= 400 * e
            }
        } else {
            y = 0f
        }
        targetY = y

        // Inspector folder
        val f = inspectorFolderController.inspectorPanel
        // On first layout, the folder is inserted at timeBarContainer's index among the hud's
        // children.
        if (f.parent == null) {
            val index = hud.getChildren().indexOf(timeBarContainer)
            DisplayUtil.insertChild(hud, f, true, index)
        }
        f.setVisible(true)
        // The inspector is folded only when the HUD shows and the inspector option is off.
        val isVisible = hudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.inspector.setFolded(isVisible)
        f.setWidth(w)
        f.setMargin(sideMargin)
        f.validate()
        f.setX(0f)
        f.setY(belowY + unitSize)

        val headerY = floor((belowY + unitSize).toDouble()).toFloat()

        buttonsVisibleX = sideMargin.toFloat()
        val b = tvButtons as LayoutContainer
        b.validate()
        // The hidden X is the row's negative width, so the row sits just past the left edge.
        buttonsHiddenX = -DisplayUtil.computeWidth(b)
        val targetX = if (!hudVisible) buttonsHiddenX else buttonsVisibleX
        b.setX(floor(targetX.toDouble()).toFloat())
        b.setY(headerY)
        // With the HUD shown, this is one unit below the button row; otherwise it is just
        // unitSize. It feeds infoFlowY below.
        val buttonsBottom = if (hudVisible) b.getY() + b.getHeight() + unitSize else unitSize

        buttonsBaseY = headerY
        buttonsExpandedY = floor((b.getY() + b.getHeight()).toDouble() + unitSize).toFloat()
        // The indicator drops below the button row only when the HUD shows and the mode is not 2;
        // otherwise it sits at the row's top.
        val indicatorY = if (hudVisible) {
            if (getView().getMode() != 2) buttonsExpandedY else headerY
        } else {
            headerY
        }

        val x = sideMargin.toFloat()
        val ti = timeIndicatorController.getView()
        ti.setVisible(true)
        ti.validate()
        ti.setX(floor(x.toDouble()).toFloat())
        ti.setY(floor(indicatorY.toDouble()).toFloat())
        var contentBottom = DisplayUtil.computeHeight(ti) + indicatorY
        // The next row starts one unit below the time indicator; a visible precipitation box takes
        // that row and pushes the live button down.
        var rowY = (unitSize + contentBottom).toInt()

        val chance = precipitationChanceController.box
        if (chance.isVisible()) {
            if (chance.parent == null) {
                hud.addChild(chance)
            }
            chance.validate()
            // In RTL, the box is aligned to the right edge with a gap of layoutUnit.
            chance.setX(floor(if (isRtl) (w - chance.getWidth() - layoutUnit).toDouble() else x.toDouble()).toFloat())
            val chanceY = rowY.toFloat()
            chance.setY(chanceY)
            rowY = (chanceY + chance.getHeight() + unitSize).toInt()
            val rowBottom = rowY.toFloat()
            if (rowBottom > contentBottom) {
                contentBottom = rowBottom
            }
        }

        val th = liveButtonController.container
        val tr = liveButtonController.container
        if (tr.parent == null) {
            hud.addChild(tr)
        }
        tr.validate()
        liveButtonController.setOffsetY((if (isRtl) w - tr.getWidth() - layoutUnit else x).toInt())
        liveButtonController.setOffsetX((if (isRtl) w + 4 * e else -th.getWidth() - 4 * e).toInt())
        liveButtonController.updateLiveState()
        tr.setY(rowY.toFloat())
        // This is the bottom of the live button row plus one unit; it bounds the content and the
        // nano monitor's top.
        val liveBottom = (rowY + floor(tr.getHeight() + unitSize).toInt()).toFloat()

        val forecastBottom = liveBottom
        if (forecastBottom > contentBottom) {
            contentBottom = forecastBottom
        }

        // The info flow starts one time bar inset (20 DPI units) below buttonsBottom.
        val infoFlowY = buttonsBottom + timeBarInset
        val topBar = infoFlowController.getInfoFlow()
        if (topBar.parent == null) {
            hud.addChild(topBar)
        }
        infoFlowController.layoutPanels(infoFlowY)

        val landscapeRenderer = landscapeRenderer
        val r = landscapeRenderer
        if (r != null && r.isVisible()) {
            r.setX(0f)
            r.setY(infoFlowY)
            r.getHeight()
        }

        // The scroll height is the lowest of the time indicator, the precipitation row and the
        // live row.
        hud.setContentSize(w, contentBottom)

        val showNano = DebugOptions.isNanoMonitorVisible
        val nano = nanoMonitor
        if (showNano && nano.parent == null) {
            addChild(nano)
        }
        nano.setVisible(showNano)
        if (showNano) {
            nano.validate()
            // The nano monitor starts below the live row, but never above half the screen height.
            val nm = max(liveBottom + unitSize, h / 2f)
            nano.setX(sideMargin.toFloat())
            nano.setY(nm)
        }

        val badges = eventBox
        // Badges are added and started only once, on their first layout.
        if (badges.parent == null) {
            addChild(badges)
            badges.start()
        }
        badges.setVisible(true)
        badges.validate()
        badges.setX(sideMargin.toFloat())
        // Badges are bottom-aligned and lifted by the vertical inset, so 27 px on a 1080-tall
        // screen.
        badges.setY((0 + getHeight()) - 0f - badges.getHeight() - insets.getValues()[1])

        val sc = landscapeController.getLandscapeView()
        // The landscape uses 100 DPI units per unit, which is 200 at scale 2.
        sc.getContext().setUnitScale(100 * e)
        sc.setBounds(0f, 0f, w, (getHeight() - 1).toInt().toFloat())
        sc.setClipRect(Rect2(0f, 0f, sc.getWidth(), sc.getHeight()))
    }
}

/** The id of the landscape shown; the nest always shows one with its info. */
private fun yo.lib.mp.model.landscape.LandscapeInfo?.getId(): String = checkNotNull(this).id

/**
 * The inspector is folded into the folder's small view (the HUD shows and the inspector option is
 * off): it goes back to its first page, so it unfolds there.
 */
private fun inspector.MomentContainer.setFolded(folded: Boolean) {
    if (folded && worldLayout.cellIndex != 0) worldLayout.scrollToPage(0)
}

/**
 * Pixels in one unit of the landscape's length on this screen (the tablet lays out 100 dp), held
 * in the context's stage scale.
 */
private fun landscape4.LandscapeContext.setUnitScale(value: Float) {
    // The scale is truncated to an integer, so 200.7 becomes 200.
    stageScale = value.toInt()
}
