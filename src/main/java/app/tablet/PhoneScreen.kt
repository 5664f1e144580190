package app.tablet

import device.DeviceInfo
import xd.YoGlView
import app.header.HeaderBar
import app.landscape.effects.MiniInspectorView
import app.locale.LocaleManager
import app.snooze.SnoozeControls
import app.weather.inspector.WeatherInspector
import kotlin.math.floor
import kotlin.math.max
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.severe
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import runtime.Clock
import debug.DebugFlags
import platform.ExecutionMode
import color.ColorTransforms
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

/**
 * warningButton is lateinit and is assigned only in initViews, so doLayout and
 * doBeforeChildrenDispose must not run before it or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class PhoneScreen(view: YoGlView): LandscapeHudScreen(view) {
    /**
     * Set by updateHudFlag and read by applyHudVisibility together with isRegularMode. It starts
     * true, so the swipe is allowed until the first update.
     */
    private var hudEnabled = true
    private lateinit var warningButton: WarningButton
    /**
     * Created lazily by doLayout when the stage is not interactive, and stays null until then.
     */
    private var actionsWarningButton: WarningButton? = null
    /**
     * Created by doLayout the first time style 2 shows a non-live moment. After that it is kept
     * and only its visibility changes.
     */
    private var forecastButtonContainer: ForecastButtonContainer? = null

    /**
     * On each options change it does nothing once disposed. Otherwise it recomputes the flag and
     * posts a ScreenUpdateTask, so refreshLayout runs later from the controller's queue rather
     * than inside the change dispatch.
     */
    private val optionsListener = object: SimpleEventListener {
        override fun onEvent() {
            if (isDisposed) return
            updateHudFlag()
            threadController.post(ScreenUpdateTask(this@PhoneScreen))
        }
    }

    /**
     * Releases everything only when isPreloaded(); otherwise it goes straight to super. Each
     * listener added in initViews or doLayout is removed here before its owner is disposed.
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
            // Unsubscribed before dispose so a size change during teardown cannot call
            // redrawListener on a dismantled screen.
            precipitationChanceController.box.sizeChanged.unsubscribe(redrawListener)
            precipitationChanceController.dispose()
            landscapeViewButtonsController.detachListeners()
            actionsContainer.sizeChanged.unsubscribe(redrawListener)
            landscapeButton.dispose()
            landActionsButton.dispose()
            reportWeatherButton.dispose()
            radarButton.dispose()
            // weatherPanel exists only if a layout pass created it. refreshAction was added only
            // when the panel was interactive, hence the isConnected check before removal.
            weatherPanel?.let {
                if (it.blinkController.isConnected(refreshAction)) {
                    it.blinkController.remove(refreshAction)
                }
                it.dispose()
            }
            // Removal is posted through the same main thread controller that registration used in
            // initViews, not run inline.
            Clock.getMainThreadController().post {
                unregisterOptionsListener(this)
            }
            // menuButton is created by doLayout, so it may be null. The reference is cleared after
            // its press listener is removed.
            menuButton?.let {
                it.onPress.removeListener(landscapeLoadListener)
                menuButton = null
            }
            // Undoes the connectFunction made in initViews.
            warningButton.visibleChanged.disconnectFunction(eventHandler)
        }
        super.doBeforeChildrenDispose()
    }

    /**
     * Creates the views and controllers that doLayout positions. The order of the hud.addChild
     * calls sets the stacking order of timeBarContainer, header and rootLayer inside hud.
     */
    override fun initViews() {
        header = HeaderBar(view.screen)
        topBar = TopBarWidget()
        bottomInsetBar = ColorBox().apply { name = "bottomBar" }

        forecastPanelController = LicenseStatusController(view)
        timeBarController = RootViewBinder(view)
        timeIndicatorController = HeaderLocationController(this)
        val moment = view.clientData.momentModel
        val weatherInspector = WeatherInspector(moment)
        val miniInspectorView = MiniInspectorView(moment)
        inspectorFolderController = InspectorController(this, weatherInspector, miniInspectorView)
        infoFlowController = InfoFlowController(this)
        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationPanel(this)
        // Any size change of the precipitation box triggers redrawListener;
        // doBeforeChildrenDispose removes this subscription.
        precipitationChanceController.box.sizeChanged.addListener(redrawListener)
        landscapeViewButtonsController = LandscapeEditor(this)
        alarmPromptController = SnoozeControls(this)
        timeBarContainer = DisplayObjectContainer()

        hud.addChild(timeBarContainer)
        hud.addChild(header)

        hud.addChild(rootLayer)

        // The forecast panel view receives the time bar view before both are added to rootLayer.
        forecastPanelController.getOrCreateView().setTimeBar(timeBarController.getOrCreateView())
        rootLayer.addChild(forecastPanelController.getOrCreateView())
        rootLayer.addChild(timeBarController.getOrCreateView())

        rootLayer.addChild(timeIndicatorController.ensureView())
        rootLayer.addChild(landscapeRenderer)

        landscapeButton = LandscapeButton(view)
        landActionsButton = LandscapeActionsButton(view)
        reportWeatherButton = WeatherReportButton(view)
        radarButton = RadarButton(view)
        rootLayer.addChild(actionsContainer)
        // Resizing the actions container also triggers redrawListener, matching the precipitation
        // box.
        actionsContainer.sizeChanged.addListener(redrawListener)

        // The button starts hidden with hide-when-unknown set, and is not given a parent here;
        // doLayout nests it into rootLayer on every pass.
        val warningButton = WarningButton(view)
        warningButton.isVisible = false
        warningButton.setHideWhenUnknown(true)
        warningButton.visibleChanged.connectFunction(eventHandler)
        this.warningButton = warningButton

        addChild(leftContainer)
        addChild(bottomContainer)
        // The hud opens or closes to match the saved UI option before the first layout.
        hud.setOpen(UiOptions.hud.isVisible)
        // Posted rather than called directly. registerOptionsListener checks isDisposed when the
        // task runs, so a screen disposed in between never subscribes.
        Clock.getMainThreadController().post {
            registerOptionsListener(this@PhoneScreen)
        }
    }

    /**
     * Places every element on each layout pass. y accumulates the top stack (top bar, header,
     * forecast panel, time bar). After that, elements go down two columns whose bottoms are
     * leadingY and trailingY, and each placed bottom can raise maxY.
     */
    override fun doLayout() {
        super.doLayout()
        // Runs before positioning so the swipe state reflects the current hudEnabled and mode.
        applyHudVisibility()
        val swipeBehavior = LocaleManager.rtlLayout
        val stageView = view.stage
        val stage = stageView.manager

        val screenModel = view.clientData
        // isHudVisible is read once here; later checks call hud.isAtStart() again.
        val isHudVisible = hud.isAtStart()

        val density = stage.densityScale
        val manifest = landscape.requireInfo().manifest

        val w = width
        val h = height

        // A NaN or zero size logs through severe and ends the pass, leaving the children where the
        // last good pass put them.
        if ( w.isNaN() || h.isNaN() || w == 0f || h == 0f) {
            severe("AppPhoneScreen.doLayout(), width=$w, height=$h")
            return
        }

        // The window's top inset, e.g. the status bar height in pixels, offsets both the top bar
        // and the header.
        val statusAreaHeight = view.window.topInset.toFloat()

        if (dimOverlay.parent != null) {
            dimOverlay.setSize(width, height)
        }

        // placed first at zero y offset
        val topBar = topBar
        // The top bar is shown only on a non-interactive stage with a nonzero inset. With an inset
        // of 24, it spans 0..24 and y becomes 24.
        val isTopBarVisible =  !stageView.isInteractive && statusAreaHeight != 0f
        DisplayUtil.nest(hud, topBar, isTopBarVisible)

        var y = 0f
        if (isTopBarVisible) {
            topBar.x = 0f
            topBar.y = 0f
            topBar.setSize(width, statusAreaHeight)
            y += statusAreaHeight
        }

        val header = header

        // The header gets the inset even when hidden.
        header.setVerticalOffset(statusAreaHeight)
        // Its height is floor(inset + 56 * density). With inset 24 and density 2 that is floor(24
        // + 112) = 136, which y then advances by.
        val showHeader = stageView.isInteractive && styleIndex != 2
        header.isVisible = showHeader
        if (showHeader) {
            header.x = 0f
            header.y = floor(y)
            header.setSize(w, floor(statusAreaHeight + 56.0 * density).toFloat())
            y += header.height
        }

        // The forecast panel is hidden in style 2. Its width is set before validate so the height
        // that advances y matches width w.
        val showUpperInfoPanel = styleIndex != 2

        val forecastPanel = forecastPanelController.getOrCreateView()
        forecastPanel.isVisible = showUpperInfoPanel
        if (showUpperInfoPanel) {
            forecastPanel.isEnabled = isRegularMode
            forecastPanelController.view.setInteractive(stageView.isInteractive)

            forecastPanel.width = w
            forecastPanel.validate()
            forecastPanel.x = 0f
            forecastPanel.y = floor(y)

            y += forecastPanel.height
        }

        // The time bar follows the same visibility rule as the header and stacks under the
        // forecast panel.
        val timeBar = timeBarController.getOrCreateView()
        val isDryTonightButtonVisible = stageView.isInteractive && styleIndex != 2

        timeBar.isVisible = isDryTonightButtonVisible
        if (isDryTonightButtonVisible) {
            timeBar.isEnabled = isRegularMode
            timeBar.width = w
            timeBar.validate()
            timeBar.x = 0f
            timeBar.y = floor(y)

            y += timeBar.height
        }

        // In style 2 this is h - w, so for 800x1600 the inspector starts at 800 and leaves a
        // square of side w below it. Otherwise it is the stack bottom y. The Int copy keeps this
        // value even if full mode changes timeTextVisibleY later.
        var timeTextVisibleY = if (styleIndex == 2) h - w else y
        val timeTextVisibleYInt = timeTextVisibleY.toInt()
        var leadingY = (topEdge + timeTextVisibleY).toInt()

        val inspectorPanel = inspectorFolderController.inspectorPanel

        // The inspector panel is nested into rootLayer once, at the index timeBarContainer holds
        // in hud's children.
        if (inspectorPanel.parent == null) {
            val index = hud.children.indexOf(timeBarContainer)
            DisplayUtil.nest(rootLayer, inspectorPanel, isNested = true, index = index)
        }

        if (LocaleManager.rtlLayout) {
            inspectorPanel.refresh()
        }
        inspectorPanel.isVisible = true
        inspectorPanel.isEnabled = isRegularMode
        // The panel takes input only when the hud is not at its start position or the stage is
        // interactive, and only outside style 2 while enabled.
        inspectorPanel.isInteractive = (!isHudVisible || stageView.isInteractive) && styleIndex != 2 && inspectorPanel.isEnabled
        val inspectorMoment = inspectorPanel.fullView
        inspectorMoment.setBackgroundEnabled(styleIndex != 2)
        inspectorMoment.refresh()

        val temperatureIndicator = inspectorFolderController.temperatureIndicator
        val showTemperature = stageView.isInteractive && isHudVisible && styleIndex == 0
        // The temperature indicator expands only on an interactive stage with the hud visible in
        // style 0.
        temperatureIndicator.setExpanded(showTemperature)
        temperatureIndicator.validate()
        // Width and margin are set before validate, so the height read into bottomEdge is final.
        inspectorPanel.setWidth(w)
        inspectorPanel.setMargin(leftMarginValue.toInt())
        inspectorPanel.validate()
        inspectorPanel.x = 0f
        inspectorPanel.y = topEdge + timeTextVisibleY
        val bottomEdge = inspectorPanel.y + inspectorPanel.height
        // In full mode, both the leading cursor and the refresh anchor drop below the panel. With
        // topEdge 8, y 200 and height 300: bottomEdge = 508, leadingY = 516, timeTextVisibleY =
        // 508.
        if (inspectorPanel.fullMode) {
            leadingY = (topEdge + bottomEdge).toInt()
            timeTextVisibleY = bottomEdge
        }

        // With hasLeftMargin, 150 (interactive) or 120 scaled by density is added. For example,
        // 300 + 150 * 2 = 600, then the swipe range is 600 - 24 = 576 with a 24 inset.
        val hudBottomOffset =
            if (DebugFlags.hasLeftMargin) {
                val defaultLiveButtonHeight = if (stageView.isInteractive) 150 else 120
                timeTextVisibleYInt + (defaultLiveButtonHeight * density).toInt()
            } else {
                timeTextVisibleYInt
            }

        hud.setSwipeRange(hudBottomOffset - statusAreaHeight)

        // bottomEdge3 starts as the inspector bottom. Once the time indicator is placed outside
        // full mode, it becomes the indicator's bottom.
        var bottomEdge3 = bottomEdge.toInt()
        val inspectorBottom = bottomEdge3.toFloat()

        // in RTL the leading and trailing columns swap sides
        var trailingY: Int
        // RTL: trailingY takes the old leadingY, and leadingY becomes the larger of that and the
        // inspector bottom plus topEdge. LTR: only trailingY moves, to the inspector bottom plus
        // topEdge.
        if (swipeBehavior) {
            val maxEdge = max(leadingY, (bottomEdge + topEdge).toInt())
            trailingY = leadingY
            leadingY = maxEdge
        } else {
            trailingY = (bottomEdge + topEdge).toInt()
        }

        val timeIndicator = timeIndicatorController.ensureView()
        timeIndicator.isVisible = true

        timeIndicator.isEnabled = isRegularMode

        timeIndicator.validate()

        var lowerX = leftMarginValue
        val lowerY: Float
        var maxY: Float
        // Outside full mode, the time indicator sits at the top of the leading column (trailingY
        // in RTL). maxY becomes its bottom, but never less than inspectorBottom; the negated test
        // also replaces a NaN bottom, since NaN > x is false.
        if (!inspectorPanel.fullMode) {
            lowerY = if (swipeBehavior) trailingY.toFloat() else leadingY.toFloat()
            bottomEdge3 = (timeIndicator.height + lowerY).toInt()
            maxY = bottomEdge3.toFloat()
            if (!(maxY > inspectorBottom)) {
                maxY = inspectorBottom
            }
        } else {
            // In full mode, the indicator's y comes from the top stack, y plus topEdge, and maxY
            // is the inspector bottom.
            lowerY = topEdge + y
            maxY = inspectorBottom
        }

        // With the hud visible in full mode, the indicator moves off the left edge: width 100 at
        // density 2 gives x = -160. Otherwise the column that holds it advances past its bottom
        // plus topEdge.
        if (isHudVisible && inspectorPanel.fullMode) {
            lowerX = (-timeIndicator.width) - 30 * density
        } else if (swipeBehavior) {
            trailingY = max(trailingY, (bottomEdge3 + topEdge).toInt())
        } else {
            leadingY = (bottomEdge3 + topEdge).toInt()
        }

        // toInt truncates toward zero, so -160.7 becomes -160 and 12.9 becomes 12.
        timeIndicator.x = lowerX.toInt().toFloat()
        timeIndicator.y = lowerY.toInt().toFloat()
        timeIndicator.refresh()

        // The location button is used in style 2 or on a non-interactive stage. It is created once
        // and later only shown or hidden.
        val showButton =
            styleIndex == 2 || !stageView.isInteractive

        if (showButton && weatherPanel == null) {
            val weatherPanel = HeaderLocationButton(view)
            weatherPanel.setDimension(20 * density)
            // Only style 0 makes it interactive and adds refreshAction; doBeforeChildrenDispose
            // checks for that same connection.
            weatherPanel.isInteractive = styleIndex == 0
            if (weatherPanel.isInteractive) {
                weatherPanel.blinkController.add(refreshAction)
            }
            rootLayer.addChild(weatherPanel)
            this.weatherPanel = weatherPanel
        }

        // Normally the button sits right of the time indicator with a margin gap. In style 2 it
        // moves to the left margin, below bottomEdge3 plus topEdge.
        var weatherPanelX = timeIndicator.x + timeIndicator.width + leftMarginValue

        var weatherPanelY = timeIndicator.y

        if (styleIndex == 2) {
            weatherPanelX = leftMarginValue
            weatherPanelY = topEdge + bottomEdge3
        }

        weatherPanel?.let {
            it.isVisible = showButton
            if (showButton) {
                it.isEnabled = isRegularMode
                val weatherHeader = checkNotNull(weatherPanel)

                // Fixed at 38 * density in style 2; otherwise it matches the time indicator's
                // height.
                it.height = if (styleIndex == 2) 38 * density else timeIndicator.height

                val textField = weatherHeader.titleText
                val theme = checkNotNull(stage.layout)

                val fontStyle = if (stageView.isInteractive && styleIndex != 2) theme.mediumFontStyle else theme.smallFontStyle
                // The title is restyled, and the layout rebuilt, only when the chosen font style
                // differs from the current one.
                if (textField.style != fontStyle) {
                    textField.style = fontStyle
                    weatherHeader.updateLayout()
                }
                it.validate()
                it.x = floor(weatherPanelX)
                it.y = weatherPanelY
                weatherHeader.setTargetY(weatherPanelY)
                // The button's bottom plus topEdge advances the column on its side and can raise
                // maxY.
                val locationInfoPanelBottom = weatherPanelY + (it.height + topEdge)
                if (swipeBehavior) {
                    trailingY = max(trailingY, locationInfoPanelBottom.toInt())
                } else {
                    leadingY = max(leadingY, locationInfoPanelBottom.toInt())
                }

                if (locationInfoPanelBottom > maxY) {
                    maxY = locationInfoPanelBottom
                }
                it.refresh()
            }
        }

        // A minor alert may show only while the hud is away from its start position. Visibility is
        // then read back from the button, which can still keep itself hidden.
        warningButton.setVisibilityAllowed(!isHudVisible && warningButton.hasMinorAlert())

        val fullScreenAlertButton = warningButton
        val showFullScreenWarning = fullScreenAlertButton.isVisible

        // Nested into rootLayer on every pass, whether or not it is visible.
        DisplayUtil.nest(rootLayer, fullScreenAlertButton, true)

        if (showFullScreenWarning) {
            fullScreenAlertButton.refresh()
            // Right-aligned at the trailing cursor, which then moves below it plus topEdge.
            fullScreenAlertButton.x = width - fullScreenAlertButton.width - leftMarginValue
            fullScreenAlertButton.y = trailingY.toFloat()
            trailingY = (fullScreenAlertButton.y + fullScreenAlertButton.height + topEdge).toInt()
        }

        val landscapeViewer = landscapeRenderer
        if (landscapeViewer.isVisible) {
            landscapeViewer.isEnabled = isRegularMode
            landscapeViewer.validate()
            landscapeViewer.x = leftMarginValue
            landscapeViewer.y = trailingY.toFloat()

            // Interactive: two columns spanning width minus both margins (800 - 32 = 768).
            // Otherwise one column of half the width (400).
            landscapeRenderer.setColumnCount(if (stageView.isInteractive) 2 else 1)
            landscapeViewer.width = if (stageView.isInteractive) width - leftMarginValue * 2f else (width / 2f)
            landscapeViewer.alpha = if (hud.isAtStart()) 1f else 0f

            // While the hud is at its start, an interactive stage moves both cursors to the
            // renderer bottom and may raise maxY. A non-interactive one moves only the leading
            // cursor (trailing in RTL).
            if (hud.isAtStart()) {
                val bottomEdge4 = landscapeViewer.y + landscapeViewer.height + topEdge
                if (stageView.isInteractive) {
                    if (bottomEdge4 > maxY) {
                        maxY = bottomEdge4
                    }
                    if (swipeBehavior) {
                        leadingY = bottomEdge4.toInt()
                    } else {
                        trailingY = bottomEdge4.toInt()
                    }
                }
                if (swipeBehavior) {
                    trailingY = bottomEdge4.toInt()
                } else {
                    leadingY = bottomEdge4.toInt()
                }
            }
        }

        // The refresh switch view is added once and anchored at the horizontal centre, at
        // timeTextVisibleY.
        val refreshContainer = refreshSwitchController.createView()
        if (refreshContainer.parent == null) {
            rootLayer.addChild(refreshContainer)
        }
        val centerX = w / 2f
        refreshSwitchController.setInput(centerX, timeTextVisibleY)

        // Only style 2 showing a moment that is not live needs the forecast button. It goes one
        // topEdge below maxY, and maxY becomes its bottom without the gap.
        val showForecastButton =
            styleIndex == 2 && !screenModel.momentModel.moment.isLive()

        if (showForecastButton && forecastButtonContainer == null) {
            val forecastButton = ForecastButtonContainer()

            rootLayer.addChild(forecastButton)
            this.forecastButtonContainer = forecastButton
        }

        forecastButtonContainer?.let {
            it.isVisible = showForecastButton
            if (showForecastButton) {
                val btnX = leftMarginValue
                val btnY = floor(maxY.toDouble() + topEdge).toFloat()

                it.validate()
                it.x = floor(btnX)
                it.y = btnY
                maxY = btnY + it.height
                it.refresh()
            }
        }

        // place live button
        val btnX = leftMarginValue

        // The live button container is added to rootLayer once and then aligned each pass.
        val liveButtonContainer = liveButtonController.container
        val button = liveButtonController.button
        if (liveButtonContainer.parent == null) {
            rootLayer.addChild(liveButtonContainer)
        }
        liveButtonContainer.validate()
        // With width 800, button 100, margin 16 and density 2: RTL passes 684 to setOffsetY and
        // 806 to setOffsetX; LTR passes 16 and -106.
        liveButtonController.setOffsetY(if (swipeBehavior) (width - button.width - leftMarginValue).toInt() else btnX.toInt())
        liveButtonController.setOffsetX((if (swipeBehavior) width + density * 3 else -button.width - density * 3).toInt())

        liveButtonController.updateLiveState()

        // The live button container starts at the leading cursor. Its bottom, including topEdge,
        // is truncated and can raise maxY.
        val btnY = leadingY.toFloat()
        liveButtonContainer.y = btnY.toInt().toFloat()
        val liveButtonBottom = (btnY + (liveButtonContainer.height + topEdge)).toInt().toFloat()

        if (liveButtonBottom > maxY) {
            maxY = liveButtonBottom
        }

        val newBottomContainer = leftContainer
        liveButtonController.updateLiveState()

        val leftContainerBottom: Float
        // Any left-container children stack under the live button, right-aligned in RTL. Its
        // bottom becomes the scroll offset on a non-interactive stage.
        if (newBottomContainer.children.isNotEmpty()) {
            newBottomContainer.validate()

            val showGarbageX = if (swipeBehavior) {
                width - newBottomContainer.width - leftMarginValue
            } else {
                btnX
            }

            newBottomContainer.x = showGarbageX
            newBottomContainer.y = liveButtonBottom

            leftContainerBottom = newBottomContainer.height + topEdge + liveButtonBottom
        } else {
            leftContainerBottom = liveButtonBottom
        }

        // place action container
        val actionContainer = actionsContainer
        actionContainer.isEnabled = isRegularMode

        // The debug event box joins the actions only with eventInspector on and kioskMode off.
        if (DebugFlags.eventInspector && !DebugFlags.kioskMode) {
            val debugEventBox = bottomDisplay
            if (debugEventBox.parent == null) {
                actionContainer.addChild(debugEventBox)
            }
        }

        // smallWarningButton holds the value read before any creation, so a button made on this
        // pass is nested into the action container from the next pass on.
        val showSmallWarning = !stageView.isInteractive
        val smallWarningButton = actionsWarningButton
        if (showSmallWarning && smallWarningButton == null) {
            actionsWarningButton = WarningButton(view)
        }

        if (smallWarningButton != null) {
            val index = actionContainer.children.indexOf(landscapeButton)
            DisplayUtil.nest(actionContainer, smallWarningButton, isNested = showSmallWarning, index = index)
        }

        // Each action button is added at most once. The report and radar buttons are added only if
        // visible at that moment, and stay in the container afterwards.
        val landscapeButton = landscapeButton
        if (landscapeButton.parent == null) {
            actionContainer.addChild(landscapeButton)
        }
        val landActionsButton = landActionsButton
        if (landActionsButton.parent == null) {
            actionContainer.addChild(landActionsButton)
        }
        val reportWeatherButton = reportWeatherButton
        if (reportWeatherButton.isVisible && reportWeatherButton.parent == null) {
            actionContainer.addChild(reportWeatherButton)
        }
        val radarButton = radarButton
        if (radarButton.isVisible && radarButton.parent == null) {
            actionContainer.addChild(radarButton)
        }

        // The menu button is created once, by createRoundButton(2), on a non-interactive stage;
        // afterwards only its visibility follows the stage.
        val showMenuButton = !stageView.isInteractive
        var menuButton = menuButton
        if (showMenuButton) {
            if (menuButton == null) {
                this.menuButton = createRoundButton(2)
                menuButton = checkNotNull(this.menuButton)
            }
        }

        menuButton?.let {
            it.isVisible = showMenuButton
        }

        // Actions show only when the container has children, in style 0, with displayDensity not
        // 2. They align left in RTL and right otherwise, and advance the trailing cursor only
        // while the hud is at its start.
        val showActions = actionContainer.children.isNotEmpty() && styleIndex == 0 && view.displayDensity != 2

        actionContainer.isVisible = showActions
        if (showActions) {
            actionContainer.validate()

            val actionsX = if (swipeBehavior) {
                leftMarginValue
            } else {
                width - actionContainer.width - leftMarginValue
            }

            actionContainer.x = actionsX
            val actionsY = trailingY.toFloat()
            actionContainer.y = actionsY

            if (hud.isAtStart()) {
                trailingY = (actionsY + actionContainer.height + topEdge).toInt()
                if (trailingY.toFloat() > maxY) {
                    maxY = trailingY.toFloat()
                }
            }
        }

        // A visible debug panel spans the full width at the trailing cursor, which then moves past
        // it plus topEdge.
        val nd = debugPanelController.debugPanel
        if (nd != null && nd.isVisible) {
            nd.x = 0f
            nd.y = trailingY.toFloat()
            nd.setWidth(width)

            trailingY += (nd.height + topEdge).toInt()
            if (trailingY.toFloat() > maxY) {
                maxY = trailingY.toFloat()
            }
        }

        // The precipitation box is added once, goes to the left margin in RTL or right-aligned
        // otherwise, and advances the trailing cursor.
        val container = precipitationChanceController.box
        if (container.isVisible) {
            container.isEnabled = isRegularMode
            if (container.parent == null) {
                rootLayer.addChild(container)
            }
            container.validate()

            val pressurePanelX = if (swipeBehavior) {
                btnX.toInt()
            } else {
                (width - container.width - leftMarginValue).toInt()
            }

            container.x = pressurePanelX.toFloat()
            val containerY = trailingY.toFloat()
            container.y = containerY

            trailingY = (containerY + container.height + topEdge).toInt()
            if (trailingY.toFloat() > maxY) {
                maxY = trailingY.toFloat()
            }
        }

        // Expanded offset aligns the view buttons on-screen; collapsed parks them just past the
        // edge. With width 800, container 120 and margin 16, LTR gives 664 and 800. They raise
        // maxY but leave the cursors alone.
        val landscapeViewButtonsContainer = landscapeViewButtonsController.container
        if (landscapeViewButtonsController.shown) {
            if (landscapeViewButtonsContainer.parent == null) {
                rootLayer.addChild(landscapeViewButtonsContainer)
            }
            landscapeViewButtonsContainer.validate()

            landscapeViewButtonsController.setExpandedOffset((if (!swipeBehavior) {
                width - landscapeViewButtonsContainer.width - leftMarginValue
            } else {
                btnX
            }).toInt())

            landscapeViewButtonsController.setCollapsedOffset((if (swipeBehavior) -landscapeViewButtonsContainer.width else width).toInt())
            val buttonsY = trailingY.toFloat()
            landscapeViewButtonsContainer.y = buttonsY
            val buttonsBottom = (buttonsY + landscapeViewButtonsContainer.height + topEdge).toInt().toFloat()

            if (buttonsBottom > maxY) {
                maxY = buttonsBottom
            }
        }

        // The info flow starts at leftContainerBottom on a non-interactive stage, or at maxY on an
        // interactive one.
        if (!stageView.isInteractive) {
            scrollOffset = leftContainerBottom
        }

        if (stageView.isInteractive) {
            scrollOffset = maxY
        }

        val sz = scrollOffset

        val infoFlowView = infoFlowController.getInfoFlow()
        if (infoFlowView.parent == null) {
            rootLayer.addChild(infoFlowView)
        }
        infoFlowView.isVisible = isRegularMode
        infoFlowController.layoutPanels(sz)
        var infoFlowBottom = sz + infoFlowController.getInfoFlow().height

        // When the nano monitor is shown, it sits at the larger of the live button bottom plus
        // topEdge and h / 2, and that value replaces infoFlowBottom for the prompt below.
        val monitorVisible = DebugOptions.isNanoMonitorVisible

        val monitor = nanoMonitor
        if (monitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = monitorVisible
        if (monitorVisible) {
            monitor.validate()

            infoFlowBottom = maxOf(liveButtonBottom + topEdge, h / 2f)
            monitor.y = infoFlowBottom
        }

        // The hud spans the full width down to the lowest element placed above.
        hud.setSize(width, maxY)

        val isHighlighted = manifest.toOverlayCopyrightBar && navigation.getPopupManager().getCurrent() == null

        copyrightBar.isVisible = stageView.isInteractive && UiOptions.toShowCopyrightBar && !GeneralOptions.isImmersiveMode && !DebugFlags.kioskMode && !DebugFlags.screenshot && styleIndex == 0
        copyrightBar.setHighlighted(isHighlighted)

        val bottomInset = view.window.bottomInset
        val showBottomInsetOverlay = bottomInset != 0 && styleIndex == 0 && !YoModel.licenseManager.isFree

        DisplayUtil.nest(this, bottomInsetBar, showBottomInsetOverlay)
        var bottomBarHeight = 0f

        if (showBottomInsetOverlay) {
            val backgroundScale = if (isHighlighted) copyrightBar.backgroundScale else 1f
            val bottomInsetBar = bottomInsetBar
            bottomInsetBar.x = 0f
            bottomBarHeight = bottomInset.toFloat()
            bottomInsetBar.y = height - bottomBarHeight
            bottomInsetBar.setSize(width, bottomBarHeight)
            bottomInsetBar.alpha = backgroundScale
            bottomInsetBar.color = 0
        }

        val copyrightBar = copyrightBar
        var copyrightBarY = bottomBarHeight
        if (copyrightBar.isVisible) {
            val height = 20 * density
            copyrightBar.height = if (isHighlighted) 60 * density else height
            if (copyrightBar.parent == null) {
                addChild(copyrightBar)
            }
            copyrightBar.isEnabled = isRegularMode

            copyrightBar.width = w
            copyrightBar.validate()
            copyrightBar.x = 0f
            copyrightBar.y = floor(h - copyrightBar.height - bottomBarHeight)
            copyrightBarY += height
        }
        val y3 = copyrightBarY + overlayHeight

        // The prompt is centred horizontally and placed a quarter of the way into the space
        // between infoFlowBottom and h - y3, but no higher than infoFlowBottom + topEdge. With h
        // 1600, y3 88, infoFlowBottom 900 and height 200: (1600 - 88 - 900 - 200) / 4 + 900 =
        // 1003.
        if (alarmPromptController.isActive()) {
            val licenseStatusView = alarmPromptController.view
            if (licenseStatusView.isVisible) {
                if (licenseStatusView.parent == null) {
                    addChild(licenseStatusView)
                }
                if (licenseStatusView.isVisible) {
                    licenseStatusView.validate()
                    val licenseStatusX = (centerX - licenseStatusView.width / 2f).toInt().toFloat()
                    val licenseStatusY = (h - y3 - infoFlowBottom - licenseStatusView.height) * 1 / 4f + infoFlowBottom
                    val licenseStatusY2 = if (licenseStatusY <= infoFlowBottom + topEdge) infoFlowBottom + topEdge else licenseStatusY
                    licenseStatusView.x = licenseStatusX
                    licenseStatusView.y = licenseStatusY2.toInt().toFloat()
                }
            } else {
                // A hidden prompt is taken off its parent.
                val parent = licenseStatusView.parent
                parent?.removeChild(licenseStatusView)
            }
        }

        val prevSwipeIndicatorHeight = 0f

        // With the constant zero height, this line is h - y3, the top of the reserved bottom area.
        val prevSwipeIndicatorY = prevSwipeIndicatorHeight + h - y3

        // The swipe indicator needs a large screen or an interactive stage, fun options on and
        // regular mode. It is added and started once, and its bottom rests on h - y3.
        val landscapeControlMode = !DeviceInfo.isSmallScreen() || stageView.isInteractive
        val prevSwipeIndicatorEnabled = landscapeControlMode && GeneralOptions.funOptions.isEnabled && isRegularMode
        val swipeIndicator = swipeIndicator
        if (prevSwipeIndicatorEnabled) {
            if (swipeIndicator.parent == null) {
                addChild(swipeIndicator)
                swipeIndicator.start()
            }
        }
        swipeIndicator.isVisible = prevSwipeIndicatorEnabled
        if (prevSwipeIndicatorEnabled) {
            swipeIndicator.validate()

            swipeIndicator.y = prevSwipeIndicatorY - swipeIndicator.height
        }

        val bottomContainer = bottomContainer
        if (bottomContainer.children.isNotEmpty()) {
            bottomContainer.validate()
            // The bottom container ends topEdge above that line and spans w minus both margins.
            bottomContainer.y = prevSwipeIndicatorY - (bottomContainer.height + topEdge)
            bottomContainer.x = leftMarginValue
            bottomContainer.width = w - leftMarginValue * 2f
        }

        // Interactive stages reserve 260 * density of hud width; height is always 273 * density.
        val hud2Width = if (stageView.isInteractive) 260 * density else 0f
        landscapeModel.hudWidth = hud2Width
        landscapeModel.hudHeight = (273 * density).toInt()

        val screenController = landscapeController.screen

        val landscapeWidth = width - 0
        // Only style 0 takes y3 off the landscape height: 1600 - 88 = 1512. A highlighted bar lets
        // the bounds use the full h instead.
        var landscapeHeight = h.toInt() - 2f * prevSwipeIndicatorHeight
        if (styleIndex == 0) {
            landscapeHeight -= y3
        }
        val scrY = (h - y3).toInt()
        screenController.setScreenHeight(scrY)
        val landscapeX = 0f + prevSwipeIndicatorHeight
        screenController.setBounds(landscapeX, landscapeX, landscapeWidth, if (!isHighlighted) landscapeHeight else h)
        screenController.applyBounds()
        // The clip rect is rebuilt from the size applyBounds produced.
        screenController.clipRect = Rect2(0f, 0f, screenController.width, screenController.height)
        threadController.mainThread.update()

        game?.let {
            it.setBounds(0f, 0f, landscapeWidth, landscapeHeight)
        }

        // The directional bar, 82 * density tall and tinted, is aligned to the bottom of the
        // landscape screen area.
        val directionalBar = getDirectionalBar()
        DisplayUtil.nest(this, directionalBar, prevSwipeIndicatorEnabled)
        if (prevSwipeIndicatorEnabled) {
            val directionalBarHeight = 82f * density

            ColorTransforms.tint(directionalBar.requestColorTransform(), 0, 1f)

            directionalBar.applyColorTransform()

            directionalBar.setSize(w.toInt(), directionalBarHeight.toInt())

            directionalBar.x = 0f
            directionalBar.y = screenController.y + screenController.height - directionalBarHeight
        }
    }

    /**
     * Queued by optionsListener and runs refreshLayout on the screen it was given.
     */
    private inner class ScreenUpdateTask(private val screen: PhoneScreen) : ExecutionMode {
        override fun run() {
            screen.refreshLayout()
        }
    }

    /**
     * Refreshes hudEnabled before subscribing, so the flag is current even before the first
     * options change.
     */
    private fun registerOptionsListener(screen: PhoneScreen) {
        if (screen.isDisposed) return
        screen.updateHudFlag()
        YoModel.options.onChange.addListener(screen.optionsListener)
    }

    private fun unregisterOptionsListener(screen: PhoneScreen) {
        YoModel.options.onChange.unsubscribe(screen.optionsListener)
    }

    /**
     * Must run on the Clock thread; assertThread enforces this. The hud's swipe stays locked until
     * the tutorial is complete, unless an event inspector, kiosk or screenshot flag is set; its
     * buttons answer taps all along, as the first-run guides ask for them.
     */
    private fun updateHudFlag() {
        Clock.instance().assertThread()
        hudEnabled = GeneralOptions.isTutorialComplete || DebugFlags.eventInspector || DebugFlags.kioskMode || DebugFlags.screenshot
        threadController.post { applyHudVisibilityIfAlive(this) }
    }

    /**
     * Runs from the controller queue after updateHudFlag, by which time the screen may be
     * disposed.
     */
    private fun applyHudVisibilityIfAlive(screen: PhoneScreen) {
        if (screen.isDisposed) return
        screen.applyHudVisibility()
    }

    private fun applyHudVisibility() {
        // The swipe is enabled only when the flag allows it and the screen is in regular mode.
        hud.setSwipeEnabled(hudEnabled && isRegularMode)
    }
}
