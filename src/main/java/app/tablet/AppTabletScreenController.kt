package app.tablet

import xd.YoGlView
import app.header.HeaderBar
import app.landscape.effects.MiniInspectorView
import app.locale.LocaleManager
import app.info.ClassicInspector
import app.snooze.SnoozeControls
import app.window.AppWindow
import runtime.Clock
import debug.DebugFlags
import device.DeviceInfo
import platform.ExecutionMode
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.severe
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

/**
 * Fields such as hud, rootLayer, header, styleIndex, layoutUnit and verticalGap are not declared
 * here; initViews fills the view fields and onValidate only reads and positions them.
 */
class AppTabletScreenController(view: YoGlView) : LandscapeHudScreen(view) {
    /**
     * Read only by isPanelsHidden, where true makes the screen behave as on a compact device.
     */
    private var pendingLayout = false
    /**
     * One instance is kept so the exact object added to YoModel.options.onChange can later be
     * unsubscribed.
     */
    private val optionsListener = ScreenEventHandler(this)

    init {
        // Stores 1 in a weak map keyed by this controller, so the entry does not keep a disposed
        // controller reachable.
        setCardCount(1)
    }

    /**
     * The flags are read on the calling thread, but the HUD change runs later on threadController.
     * The task checks isDisposed because it can run after teardown. Swipe is enabled when any one
     * of the three flags is true.
     */
    private fun refreshHudState() {
        val hideHud = GeneralOptions.instance.isTutorialComplete || DebugFlags.isScreenshotMode || DebugFlags.isRecordingMode
        threadController.post(object: ExecutionMode {
            override fun run() {
                if (isDisposed) return

                hud.setSwipeEnabled(hideHud)
            }
        })
    }

    /**
     * Drives several choices in onValidate: the top background, header, weather panel, menu button
     * and action button all depend on it.
     */
    private fun isPanelsHidden(): Boolean {
        return DeviceInfo.isCompact() || pendingLayout
    }

    /**
     * Runs only when isPreloaded() is true. Each listener added in initViews is removed before its
     * source is disposed. Nullable views are nulled afterwards, so they are not torn down twice.
     */
    override fun doBeforeChildrenDispose() {
        if (isPreloaded()) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            // Mirrors the addListener in initViews; without it the disposed box could still call
            // redrawListener.
            precipitationChanceController.box.sizeChanged.unsubscribe(redrawListener)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.detachListeners()
            actionsContainer.sizeChanged.unsubscribe(redrawListener)
            // A local copy lets Kotlin smart-cast the nullable property. The listener is removed
            // before the field is cleared.
            val menuButton = menuButton
            if (menuButton != null) {
                menuButton.onPress.removeListener(landscapeLoadListener)
                this.menuButton = null
            }
            reportWeatherButton.dispose()
            radarButton.dispose()
            landscapeButton.dispose()
            landActionsButton.dispose()
            landscapeRenderer.dispose()
            // Same pattern as the menu button: refreshAction leaves the blink controller before
            // the panel is disposed.
            val weatherPanel = weatherPanel
            if (weatherPanel != null) {
                weatherPanel.blinkController.remove(refreshAction)
                weatherPanel.dispose()
                this.weatherPanel = null
            }
            // Posted through Clock just as the registration is, so an unregister issued right
            // after creation runs after the pending register.
            Clock.getInstance().post {
                AppTabletScreenController.unregisterOptionsListener(this)
            }
            // Undoes the connectFunction made when the alert button was created in initViews.
            fullScreenAlertButton.onPress.disconnectFunction(eventHandler)
        }

        // The subclass views go first, then the base class tears down its own children.
        super.doBeforeChildrenDispose()
    }

    /**
     * Creates every HUD view and attaches it. Later additions to the same parent follow earlier
     * ones in child order. Listeners added here have matching removals in doBeforeChildrenDispose.
     */
    override fun initViews() {
        header = HeaderBar(view.screen)
        topBar = TopBarWidget()
        val bottomBar = ColorBox()
        bottomBar.setName("bottomBar")
        bottomInsetBar = bottomBar

        forecastPanelController = LicenseStatusController(view)
        timeBarController = RootViewBinder(view)
        timeIndicatorController = HeaderLocationController(this)

        val momentModel = view.getModel().momentModel
        val momentChart = ClassicInspector(momentModel)
        momentChart.isEmbedded = true
        momentChart.setInteractive(true)
        val minInspector = MiniInspectorView(momentModel)
        inspectorFolderController = InspectorController(this, momentChart, minInspector)

        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)

        precipitationChanceController = PrecipitationPanel(this)
        precipitationChanceController.box.sizeChanged.addListener(redrawListener)
        landscapeViewButtonsController = LandscapeEditor(this)
        alarmPromptController = SnoozeControls(this)

        // hud receives timeBarContainer, header and rootLayer in this order; onValidate later
        // looks up timeBarContainer's index in hud.
        timeBarContainer = DisplayObjectContainer()
        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(rootLayer)
        // The forecast panel view is created here and handed the time bar view before the next
        // line reads forecastPanelController.view.
        forecastPanelController.getOrCreateView().setTimeBar(timeBarController.getOrCreateView())
        rootLayer.addChild(forecastPanelController.view)
        rootLayer.addChild(timeBarController.getView())
        rootLayer.addChild(timeIndicatorController.ensureView())

        // Sizes are given in density units. With density 2 the weather panel is at least 200
        // pixels wide.
        val density = requireStage().manager.getDensity()
        val weatherPanel = HeaderLocationButton(view)
        weatherPanel.setMinWidth(100 * density)
        // Removed again in doBeforeChildrenDispose, before the panel is disposed.
        weatherPanel.blinkController.add(refreshAction)
        rootLayer.addChild(weatherPanel)
        this.weatherPanel = weatherPanel
        rootLayer.addChild(landscapeRenderer)

        reportWeatherButton = WeatherReportButton(view)
        radarButton = RadarButton(view)
        landscapeButton = LandscapeButton(view)
        landActionsButton = LandscapeActionsButton(view)
        rootLayer.addChild(actionsContainer)
        actionsContainer.sizeChanged.addListener(redrawListener)

        // Starts hidden. onValidate decides when it may show, using setVisibilityAllowed.
        val alertButton = WarningButton(view)
        alertButton.setVisible(false)
        alertButton.setHideWhenUnknown(true)
        alertButton.onPress.connectFunction(eventHandler)
        fullScreenAlertButton = alertButton

        // Attached to the screen rather than to hud, so they are not part of hud's size;
        // onValidate places them on its own.
        addChild(leftContainer)
        addChild(bottomContainer)
        // The HUD opens or closes according to the stored UI option.
        hud.setOpen(UiOptions.hud.isVisible)

        // Deferred through Clock. registerOptionsListener returns early if the controller was
        // disposed before the post ran.
        Clock.getInstance().post {
            AppTabletScreenController.registerOptionsListener(this)
        }
    }

    /**
     * Top-down layout pass. y is the bottom of the top stack. startY and endY are the running
     * bottoms of the two side columns. inspectorBottom and contentBottom track the lowest HUD
     * content, which ends up as hud's height. The footer height then limits the prompt, event box,
     * bottom container and landscape.
     */
    override fun onValidate() {
        super.onValidate()

        var y = 0f
        val stage = checkNotNull(this.stage)
        val rtl = LocaleManager.rtlLayout

        val density = stage.manager.getDensity()
        // True when the HUD is at its start (open) position; this gates inspector folding, the
        // landscape renderer and the alert button.
        val hudVisible = hud.isAtStart()
        val landscapeManifest = landscape.requireInfo().manifest

        val width = getWidth()
        val height = getHeight()

        // A zero size logs a severe message and returns before anything moves, so the previous
        // layout stays in place.
        if (width == 0f || height == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=" + width + ", stage.height=" + height)
            return
        }

        val topInset = view.window.topInset.toFloat()

        // The dim overlay is resized only while attached.
        if (dimOverlay.parent != null) {
            dimOverlay.setSize(getWidth(), getHeight())
        }

        val hudBackgroundImage = getHudBackgroundImage()
        // Background and header are exclusive. The background shows only when the panels are not
        // hidden, the header only when they are. The top inset is therefore counted once: as the
        // background height, or inside the header height.
        val showHudBackground = !isPanelsHidden() && topInset != 0f

        DisplayUtil.nest(hud, hudBackgroundImage, showHudBackground)
        if (showHudBackground) {
            hudBackgroundImage.setX(0f)
            hudBackgroundImage.setY(0f)
            getHudBackgroundImage().setSize(getWidth(), topInset)
            y += topInset
        }

        val header = header
        header.setVerticalOffset(topInset)
        // The header height floors topInset plus 64 dp. With topInset 24 and density 2 it is
        // floor(24 + 128) = 152, and y advances by that.
        val showHeader = isPanelsHidden() && styleIndex != 2

        header.setVisible(showHeader)
        if (showHeader) {
            header.setX(0f)
            header.setY(Math.floor(y.toDouble()).toFloat())
            header.setSize(width, Math.floor(topInset + 64.0 * density).toFloat())
            y += header.getHeight()
        }

        val forecastPanel = forecastPanelController.view
        // Style 2 hides the forecast panel and the time bar. Otherwise each spans the full width
        // at the floored y and pushes y down by its own height.
        val showForecastPanel = styleIndex != 2
        forecastPanel.setVisible(showForecastPanel)
        if (showForecastPanel) {
            forecastPanel.setEnabled(isRegularMode())

            forecastPanelController.view.setCompact(stage.isCompact())
            forecastPanel.setWidth(width)
            forecastPanel.validate()
            forecastPanel.setX(0f)
            forecastPanel.setY(Math.floor(y.toDouble()).toFloat())
            y += forecastPanel.getHeight()
        }

        val timeBarPanel = timeBarController.getView()
        val updatePeriod = styleIndex != 2
        timeBarPanel.setVisible(updatePeriod)
        if (updatePeriod) {
            timeBarPanel.setEnabled(isRegularMode())

            timeBarPanel.setWidth(width)
            timeBarPanel.validate()
            timeBarPanel.setX(0f)
            timeBarPanel.setY(Math.floor(y.toDouble()).toFloat())
            y += timeBarPanel.getHeight()
        }

        val hudDeltaLog = DebugFlags.addTopSpace
        // The debug flag adds 90 dp of space. The swipe range leaves out the top inset: with y 200
        // and topInset 24 the range is 176.
        val timeBarHeight = if (hudDeltaLog) 90 * density + y else y
        hud.setSwipeRange(timeBarHeight - topInset)

        // Running bottoms of the two side columns; their sides swap in RTL layout
        var startY = (timeBarHeight + verticalGap).toInt()
        getWidth()

        val inspectorFolder = inspectorFolderController.inspectorPanel
        // The inspector folder is attached to rootLayer only once. It is inserted at the index
        // timeBarContainer has among hud's children.
        if (inspectorFolder.parent == null) {
            val timeBarIndex = hud.getChildren().indexOf(timeBarContainer)

            DisplayUtil.nest(rootLayer, inspectorFolder, true, timeBarIndex)
        }

        // Only on the first layout does the folder return to its default view.
        if (firstLayout) {
            inspectorFolder.reset()
        }
        inspectorFolder.setVisible(true)
        inspectorFolder.setEnabled(isRegularMode())

        // True when the HUD is open and the inspector option is off. In that case the extension
        // below scrolls the inspector back to page 0.
        val showInspectorLines = hudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorFolderController.inspector.setLinesVisible(showInspectorLines)

        inspectorFolder.setWidth(width)
        inspectorFolder.setMargin(layoutUnit.toInt())
        inspectorFolder.validate()
        inspectorFolder.setX(0f)
        // The folder spans the full width, one gap below the top stack.
        inspectorFolder.setY(verticalGap + y)
        var inspectorBottom = inspectorFolder.getY() + inspectorFolder.getHeight()
        var endY: Int
        // In LTR, endY becomes the spot below the inspector and startY stays below the time bar.
        // In RTL the two are exchanged, so every later "rtl ? endY : startY" choice lands in the
        // mirrored column.
        if (rtl) {
            val belowInspector = (verticalGap + inspectorBottom).toInt()
            endY = startY
            startY = belowInspector
        } else {
            endY = (verticalGap + inspectorBottom).toInt()
        }

        val inspectorPanel = inspectorFolder
        val inspectorXPosition = inspectorFolderController.inspectorPanel.getX()
        // With the HUD away from its start, the inspector no longer counts toward the lowest
        // content.
        if (!hudVisible) inspectorBottom = 0f

        val timeIndicator = timeIndicatorController.getView()
        timeIndicator.setVisible(true)
        timeIndicator.setEnabled(isRegularMode())
        timeIndicator.validate()
        timeIndicator.setX(Math.floor(layoutUnit.toDouble()).toFloat())
        // The time indicator shares the inspector's top. Its bottom plus a gap sets the column
        // opposite the inspector's, and it also raises inspectorBottom if lower.
        val timeIndicatorY = Math.floor((verticalGap + y).toDouble()).toFloat()
        timeIndicator.setY(timeIndicatorY)
        val timeIndicatorBottom = timeIndicatorY + timeIndicator.getHeight()
        if (rtl) {
            endY = (verticalGap + timeIndicatorBottom).toInt()
        } else {
            startY = (verticalGap + timeIndicatorBottom).toInt()
        }
        if (timeIndicatorBottom > inspectorBottom) inspectorBottom = timeIndicatorBottom

        // hudLineX is the right edge of the row that starts with the time indicator. The weather
        // panel, when shown, extends it, and the landscape renderer is placed after it.
        var hudLineX = timeIndicator.getX() + timeIndicator.getWidth()
        val weatherPanelX = timeIndicator.getX() + timeIndicator.getWidth() + layoutUnit
        val hudLineY = timeIndicator.getY()
        // True exactly when isPanelsHidden() is false. The weather panel is shown only then.
        val alarmPanelHidden = !isPanelsHidden()

        val weatherPanel = weatherPanel
        if (weatherPanel != null) {
            weatherPanel.setVisible(alarmPanelHidden)
            if (alarmPanelHidden) {
                weatherPanel.setEnabled(isRegularMode())
                weatherPanel.validate()
                weatherPanel.setX(Math.floor(weatherPanelX.toDouble()).toFloat())
                weatherPanel.setY(hudLineY)
                // The time indicator is validated again before its height is copied, so the
                // weather panel matches the indicator's current height.
                timeIndicator.validate()
                weatherPanel.setHeight(timeIndicator.getHeight())
                weatherPanel.setTargetY(hudLineY)
                val weatherPanelBottom = hudLineY + (weatherPanel.getHeight() + verticalGap)
                // The panel's bottom plus a gap can only push its column down, never up, because
                // of the max.
                if (rtl) endY = Math.max(endY, weatherPanelBottom.toInt())
                else startY = Math.max(startY, weatherPanelBottom.toInt())
                weatherPanel.validate()
                hudLineX = weatherPanel.getX() + weatherPanel.getWidth()
            }
        }

        val landscapeRenderer = landscapeRenderer
        // The renderer sits one layoutUnit right of hudLineX. It is fully opaque only while the
        // HUD is at start, and only then does y move below it and set the current column.
        if (landscapeRenderer.isVisible()) {
            landscapeRenderer.setEnabled(isRegularMode())
            landscapeRenderer.validate()
            landscapeRenderer.setX(hudLineX + layoutUnit)
            landscapeRenderer.setY(verticalGap + y)
            landscapeRenderer.setWidth(inspectorXPosition - layoutUnit - landscapeRenderer.getX())
            landscapeRenderer.setAlpha(if (hud.isAtStart()) 1f else 0f)
            if (hud.isAtStart()) {
                y = landscapeRenderer.getY() + landscapeRenderer.getHeight() + verticalGap
                if (rtl) endY = y.toInt()
                else startY = y.toInt()
            }
        }

        // The refresh switch view is attached once; its position is recomputed on every pass.
        val toggleRefreshPanel = refreshSwitchController.createView()
        if (toggleRefreshPanel.parent == null) {
            rootLayer.addChild(toggleRefreshPanel)
        }
        val centerX = width / 2f
        val anchorView = timeIndicatorController.getView()
        // If y is still above the inspector's bottom plus a gap, the switch is centered between
        // the time indicator's right edge and the inspector's x. The layoutUnit terms cancel, so
        // with an indicator at 16 and 100 wide, and the inspector at 400, x is (16 + 100 + 400) /
        // 2 = 258. Otherwise x is half the width.
        val refreshSwitchX = if (y < inspectorPanel.getY() + inspectorPanel.getHeight() + verticalGap) {
            (anchorView.getX() + anchorView.getWidth() + layoutUnit + inspectorPanel.getX() - layoutUnit) / 2f
        } else centerX
        refreshSwitchController.setInput(Math.floor(refreshSwitchX.toDouble()).toFloat(), Math.floor(y.toDouble()).toFloat())

        actionsContainer.setEnabled(isRegularMode())
        // The menu button is created the first time it is needed. After that it is only shown or
        // hidden, never detached here.
        val showMenuButton = !isPanelsHidden()
        var menuButton = menuButton
        if (showMenuButton && menuButton == null) {
            this.menuButton = createRoundButton(1)
            menuButton = checkNotNull(this.menuButton)
        }
        menuButton?.setVisible(showMenuButton)

        val reportWeatherButton = reportWeatherButton
        // Buttons join actionsContainer in this order: report weather, then radar, landscape
        // actions and landscape. The action button is nested at the report button's index, ahead
        // of it.
        if (reportWeatherButton.isVisible() && reportWeatherButton.parent == null) {
            actionsContainer.addChild(reportWeatherButton)
        }

        // The action button shows when the panels are shown or the HUD is away from start. A newly
        // created button is read back through getActionButton only on a later pass, since
        // actionButton was captured first.
        val showActionButton = !isPanelsHidden() || !hudVisible
        val actionButton = getActionButton()
        if (showActionButton && actionButton == null) {
            setActionButton(WarningButton(view))
        }
        if (actionButton != null) {
            val addActionButtonIndex = actionsContainer.getChildren().indexOf(reportWeatherButton)
            DisplayUtil.nest(actionsContainer, actionButton, showActionButton, addActionButtonIndex)
        }

        val radarButton = radarButton
        if (radarButton.isVisible() && radarButton.parent == null) {
            actionsContainer.addChild(radarButton)
        }

        val landscapeActions = landActionsButton
        if (landscapeActions.parent == null) {
            actionsContainer.addChild(landscapeActions)
        }

        val landscapeButton = landscapeButton
        if (landscapeButton.isVisible() && landscapeButton.parent == null) {
            actionsContainer.addChild(landscapeButton)
        }

        // The container needs children, style 0, a displayDensity other than 2, and the HUD at
        // start. It stacks into the current column, and contentBottom is never less than
        // inspectorBottom.
        val showActionsContainer = !actionsContainer.getChildren().isEmpty() && styleIndex == 0 && view.displayDensity != 2 && hud.isAtStart()
        actionsContainer.setVisible(showActionsContainer)
        var contentBottom: Float
        if (showActionsContainer) {
            actionsContainer.validate()
            actionsContainer.setX(layoutUnit)
            val actionsContainerY = if (rtl) endY else startY
            actionsContainer.setY(actionsContainerY.toFloat())
            contentBottom = actionsContainer.getY() + actionsContainer.getHeight() + verticalGap
            if (rtl) endY = contentBottom.toInt()
            else startY = contentBottom.toInt()
            if (!(contentBottom > inspectorBottom)) contentBottom = inspectorBottom
        } else {
            contentBottom = inspectorBottom
        }

        // Despite its name this is the left margin, used as x for items on the left in LTR layout.
        val rightSideXPosition = layoutUnit
        val liveButtonContainer = liveButtonController.container
        val liveButton = liveButtonController.button

        if (liveButtonContainer.parent == null) rootLayer.addChild(liveButtonContainer)
        liveButtonContainer.validate()
        val liveButtonParent = liveButtonController
        // The live button container's x-side position goes to setOffsetY. In RTL it is
        // right-aligned with one layoutUnit margin; in LTR it is layoutUnit.
        val liveButtonX = if (rtl) {
            (getWidth() - liveButtonContainer.getWidth() - layoutUnit).toInt()
        } else rightSideXPosition.toInt()
        liveButtonParent.setOffsetY(liveButtonX)
        // In LTR the value is negative (minus the button width and margin). In RTL it is the
        // screen width plus (4 - layoutUnit) times density.
        val liveButtonOffsetX = if (rtl) {
            (getWidth() + (4 - layoutUnit) * density).toInt()
        } else (-liveButton.getWidth() - layoutUnit).toInt()
        liveButtonController.setOffsetX(liveButtonOffsetX)
        liveButtonController.updateLiveState()

        // The live button heads the startY column. liveButtonContainerYMaxRight is its bottom plus
        // a gap, and liveButtonContainerYMaxLeft is the other column's bottom.
        liveButtonContainer.setY(startY.toFloat())
        var liveButtonContainerYMaxRight = (liveButtonContainer.getY() + (liveButtonContainer.getHeight() + verticalGap)).toInt()
        val liveButtonContainerYMaxLeft = endY.toFloat()
        if (liveButtonContainerYMaxLeft > contentBottom) contentBottom = liveButtonContainerYMaxLeft
        val leftContainer = leftContainer
        // When live, the left container goes to the endY column; otherwise it goes right under the
        // live button.
        val infoContainerY = if (liveButtonController.isLive) {
            liveButtonContainerYMaxLeft
        } else liveButtonContainerYMaxRight.toFloat()
        if (!leftContainer.getChildren().isEmpty()) {
            leftContainer.validate()
            val infoContainerX = if (rtl) {
                getWidth() - leftContainer.getWidth() - layoutUnit
            } else rightSideXPosition
            leftContainer.setX(infoContainerX)
            leftContainer.setY(infoContainerY)
            leftContainer.getHeight()
        }

        // Precipitation sits at the right edge in LTR and the left edge in RTL, at the endY
        // column's bottom. In RTL it advances liveButtonContainerYMaxRight so the landscape editor
        // goes below it.
        val precipitationButton = precipitationChanceController.box
        if (precipitationButton.isVisible()) {
            precipitationButton.setEnabled(isRegularMode())
            if (precipitationButton.parent == null) {
                rootLayer.addChild(precipitationButton)
            }
            precipitationButton.validate()
            if (rtl) {
                precipitationButton.setX(layoutUnit)
            } else {
                precipitationButton.setX(getWidth() - layoutUnit - precipitationButton.getWidth())
            }
            precipitationButton.setY(liveButtonContainerYMaxLeft)
            val precipitationButtonBottom = precipitationButton.getY() + precipitationButton.getHeight() + verticalGap
            if (rtl) {
                liveButtonContainerYMaxRight = precipitationButtonBottom.toInt()
            }
            if (precipitationButtonBottom > contentBottom) {
                contentBottom = precipitationButtonBottom
            }
        }

        // The alert button may show only with the HUD away from start and a minor alert present.
        // It is placed at the right edge at contentBottom, which then moves to its bottom with no
        // trailing gap.
        fullScreenAlertButton.setVisibilityAllowed(!hudVisible && fullScreenAlertButton.hasMinorAlert())
        val fullScreenAlertButton = fullScreenAlertButton
        val fullScreenAlertButtonVisible = fullScreenAlertButton.isVisible()
        DisplayUtil.nest(rootLayer, fullScreenAlertButton, true)
        if (fullScreenAlertButtonVisible) {
            fullScreenAlertButton.validate()
            fullScreenAlertButton.setX(getWidth() - fullScreenAlertButton.getWidth() - layoutUnit)
            fullScreenAlertButton.setY(contentBottom)
            fullScreenAlertButton.validate()
            contentBottom = fullScreenAlertButton.getY() + fullScreenAlertButton.getHeight()
        }

        // The editor gets an expanded offset at the column edge and a collapsed offset just
        // off-screen: the width in RTL, minus its own width in LTR. It then stacks below
        // liveButtonContainerYMaxRight.
        val landscapeEditor = landscapeViewButtonsController.container
        if (landscapeViewButtonsController.shown) {
            if (landscapeEditor.parent == null) {
                rootLayer.addChild(landscapeEditor)
            }
            landscapeEditor.validate()
            val x = if (rtl) {
                getWidth() - landscapeEditor.getWidth() - layoutUnit
            } else rightSideXPosition
            landscapeViewButtonsController.setExpandedOffset(x.toInt())
            landscapeViewButtonsController.setCollapsedOffset((if (rtl) getWidth() else -landscapeEditor.getWidth()).toInt())
            val editorY = liveButtonContainerYMaxRight.toFloat()
            landscapeEditor.setY(editorY)
            liveButtonContainerYMaxRight = (editorY + landscapeEditor.getHeight() + verticalGap).toInt()
            val editorBottom = liveButtonContainerYMaxRight.toFloat()
            if (editorBottom > contentBottom) {
                contentBottom = editorBottom
            }
        }

        // The scroll offset and the info flow's panels start one gap below y, the bottom of the
        // top stack or of the landscape renderer.
        val scrollableRegionY = y + verticalGap
        scrollOffset = scrollableRegionY
        val infoFlow = infoFlowController.getInfoFlow()
        if (infoFlow.parent == null) {
            rootLayer.addChild(infoFlow)
        }

        val showInfoFlowContainer = isRegularMode()
        infoFlow.setVisible(showInfoFlowContainer)
        infoFlowController.layoutPanels(scrollableRegionY)

        infoFlowController.getInfoFlow().getHeight()
        // inspectorBottom is reset to the folder's real bottom, dropping the earlier column
        // adjustments; the debug panel and the alarm prompt measure from here.
        inspectorBottom = inspectorFolder.getY() + inspectorFolder.getHeight()

        val infoPanel = debugPanelController.debugPanel
        if (infoPanel != null && infoPanel.isVisible()) {
            infoPanel.setX(0f)
            infoPanel.setY(inspectorBottom)
            infoPanel.setWidth(getWidth())
            inspectorBottom += infoPanel.getHeight() + verticalGap
        }

        val showNanoMonitor = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        if (showNanoMonitor && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(showNanoMonitor)
        if (showNanoMonitor) {
            nanoMonitor.validate()
            // The monitor sits at the lower of the right column's bottom plus a gap and
            // mid-height. With height 800, column 300 and gap 8 it goes at 400.
            inspectorBottom = Math.max(liveButtonContainerYMaxRight + verticalGap, height / 2f)
            nanoMonitor.setY(inspectorBottom)
        }

        // hud's height is the lowest HUD content found above; the footer items below do not add to
        // it.
        hud.setSize(width, contentBottom)

        val expandCopyrightBar = landscapeManifest.toOverlayCopyrightBar && navigation.getPopupManager().getCurrent() == null

        copyrightBar.setVisible(
            UiOptions.toShowCopyrightBar
                && !GeneralOptions.isImmersiveMode
                && !DebugFlags.isScreenshotMode
                && !DebugFlags.isRecordingMode
                && styleIndex == 0
        )
        copyrightBar.setHighlighted(true)

        val bottomInsetPadding = view.window.bottomInset
        val showBottomInsetBar = bottomInsetPadding != 0 && styleIndex == 0 && !YoModel.licenseManager.isFree

        DisplayUtil.nest(this, bottomInsetBar, showBottomInsetBar)
        val bottomInsetBarContentHeight = if (showBottomInsetBar) {
            val alpha = if (expandCopyrightBar) copyrightBar.backgroundScale else 1f
            val contentRect = bottomInsetBar
            contentRect.setX(0f)
            contentRect.setY(height - bottomInsetPadding)
            contentRect.setSize(getWidth(), bottomInsetPadding.toFloat())
            contentRect.setAlpha(alpha)
            contentRect.setColor(0x00000000)
            bottomInsetPadding.toFloat()
        } else 0f

        val showCopyrightBar = copyrightBar.isVisible()
        val copyrightHeight = if (showCopyrightBar) {
            val h = 24 * density
            copyrightBar.setHeight(if (expandCopyrightBar) 60 * density else h)
            if (copyrightBar.parent == null) {
                addChild(copyrightBar)
            }
            copyrightBar.setEnabled(isRegularMode())
            copyrightBar.setWidth(width)
            copyrightBar.validate()
            copyrightBar.setX(0f)
            // The bar's bottom edge meets the top of the bottom inset strip, or the screen bottom
            // when the strip is hidden.
            copyrightBar.setY(Math.floor((height - copyrightBar.getHeight() - bottomInsetBarContentHeight).toDouble()).toFloat())
            h
        } else 0f

        val footerHeight = bottomInsetBarContentHeight + copyrightHeight + getBottomPadding()

        if (alarmPromptController.isActive()) {
            val alarmPrompt = alarmPromptController.view
            if (alarmPrompt.isVisible()) {
                if (alarmPrompt.parent == null) {
                    addChild(alarmPrompt)
                }
                if (alarmPrompt.isVisible()) {
                    alarmPrompt.validate()
                    val alarmPositionX = Math.floor((width / 2f - alarmPrompt.getWidth() / 2f).toDouble()).toFloat()
                    // The prompt sits a quarter of the way down the free space between
                    // inspectorBottom and the footer. With height 1000, footer 48, inspectorBottom
                    // 300 and prompt 100, the space is 552 and y is 138 + 300 = 438. It never goes
                    // above inspectorBottom plus a gap.
                    val alarmHeight = height - footerHeight - inspectorBottom - alarmPrompt.getHeight()
                    var alarmPromptY = alarmHeight * 1 / 4f + inspectorBottom
                    if (alarmPromptY <= inspectorBottom + verticalGap) alarmPromptY = inspectorBottom + verticalGap
                    alarmPrompt.setX(alarmPositionX)
                    alarmPrompt.setY(Math.floor(alarmPromptY.toDouble()).toFloat())
                }
            } else {
                // An active controller whose view is hidden has the view detached instead.
                alarmPrompt.parent?.removeChild(alarmPrompt)
            }
        }
        // The event box needs fun options enabled and the regular window mode. It is started only
        // when first attached, and it sits just above the footer.
        val alarmEnabled = GeneralOptions.funOptions.isEnabled && mainController.windowMode == AppWindow.WindowMode.REGULAR
        val eventBox = eventBox
        if (alarmEnabled && eventBox.parent == null) {
            addChild(eventBox)
            eventBox.start()
        }

        eventBox.setVisible(alarmEnabled)
        if (alarmEnabled) {
            eventBox.validate()
            eventBox.setY(0 + getHeight() - footerHeight - eventBox.getHeight())
        }
        val bottomContainer = bottomContainer
        // The bottom container is drawn one gap above the footer and inset by layoutUnit on both
        // sides.
        val bottomContainerY = 0 + height - footerHeight
        if (!bottomContainer.getChildren().isEmpty()) {
            bottomContainer.validate()
            bottomContainer.setY(bottomContainerY - (bottomContainer.getHeight() + verticalGap))
            bottomContainer.setX(layoutUnit)
            bottomContainer.setWidth(width - layoutUnit * 2f)
        }

        val wh = landscapeController.getView()
        val context = wh.getContext()

        // The horizon is fixed at 219 dp, so density 2 gives 438 for both the level and the pixel
        // value.
        val horizonGround = 219 * density
        context.setHorizonLevel(horizonGround)
        context.setHorizonPixels(horizonGround.toInt())

        val landscapeBottomOffset = if (styleIndex == 0) (height - footerHeight) else height
        wh.setVisibleHeight((height - footerHeight).toInt())
        wh.setBounds(0f, 0f, width, if (expandCopyrightBar) height else landscapeBottomOffset)
        val maskRect = Rect2(0f, 0f, wh.getWidth(), wh.getHeight())
        // Clips drawing to the landscape view's own bounds just set.
        wh.setClipRect(maskRect)

        val gameView = game
        gameView?.setBounds(0f, 0f, width, landscapeBottomOffset)
    }

    /**
     * Runs on each YoModel.options change while registered. The swipe state task is posted first,
     * then the layout refresh task.
     */
    private class ScreenEventHandler(private val controller: AppTabletScreenController) : SimpleEventListener {
        override fun onEvent() {
            if (controller.isDisposed) return
            AppTabletScreenController.handleOptionsEvent(controller)
            controller.threadController.post(ScreenRefreshTask(controller))
        }

        /**
         * Calls refreshLayout without checking isDisposed; only the outer onEvent checks before
         * posting.
         */
        private class ScreenRefreshTask(private val controller: AppTabletScreenController) : ExecutionMode {
            override fun run() {
                controller.refreshLayout()
            }
        }
    }

    companion object {
        private fun handleOptionsEvent(controller: AppTabletScreenController) {
            controller.refreshHudState()
        }

        /**
         * Refreshes the swipe state once so it matches current options before any change arrives.
         * A disposed controller is neither refreshed nor registered.
         */
        private fun registerOptionsListener(controller: AppTabletScreenController) {
            if (controller.isDisposed) return

            controller.refreshHudState()
            YoModel.options.onChange.addListener(controller.optionsListener)
        }

        /**
         * Removes the same optionsListener instance that registration added.
         */
        private fun unregisterOptionsListener(controller: AppTabletScreenController) {
            YoModel.options.onChange.unsubscribe(controller.optionsListener)
        }
    }
}

/** The forecast panel's compact mode under the name the tablet screen uses. */
private fun app.forecast.ForecastPanel.setCompact(value: Boolean) = setCompactMode(value)

/** The stage is laid out compact when the device is (DeviceInfo's compact layout). */
private fun rs.lib.mp.pixi.RenderStage.isCompact(): Boolean = DeviceInfo.isCompact()

/** Back to the folder's default view (the first layout of the screen). */
private fun inspector.InspectorFolder.reset() = resetView()

/**
 * The inspector is folded into the folder's small view (the HUD shows and the inspector option is
 * off): it goes back to its first page, so it unfolds there.
 */
private fun inspector.MomentContainer.setLinesVisible(folded: Boolean) {
    if (folded && worldLayout.cellIndex != 0) worldLayout.scrollToPage(0)
}

/**
 * Placeholder: how many cards the tablet screen lays out (1). Nothing in the tree reads a card
 * count, so it is only kept.
 */
private val tabletCardCounts = java.util.WeakHashMap<AppTabletScreenController, Int>()

/**
 * Overwrites any earlier value for this controller.
 */
private fun AppTabletScreenController.setCardCount(value: Int) {
    tabletCardCounts[this] = value
}
