/*
 * Panel visibility and size changes go to refresh, which relayouts the container, invalidates the
 * screen and re-evaluates visibility; screen state changes only re-evaluate visibility. Visibility
 * depends on the simplified-UI or tutorial flag, the style index and pending messages. The weather
 * panel's settings and error events are subscribed only when the screen's mode is 1, and both
 * handlers post their UI work to the main thread. layoutPanels places the visible panels from a
 * given y and sets the container height, and dispose detaches every listener this class added.
 */
package app.tablet

import runtime.Clock
import debug.DebugFlags
import app.button.RsControl
import app.locale.LocaleManager
import app.landscape.effects.LiveInfoPanel
import app.landscape.effects.VisibilitySlider
import app.analytics.Logger
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import device.DeviceInfo
import app.weather5.WeatherStatePanel
import layout.LayoutOptions
import yo.core.options.GeneralOptions

/**
 * Owns the info flow overlay: a container stacking the app landscape panel, the live info
 * panel, the weather state panel and the visibility slider. Positions them, keeps the
 * container visibility in sync with the screen, and tears everything down on dispose.
 */
class InfoFlowController(private val screen: LandscapeHudScreen) {
    /**
     * The stacking order that layoutPanels walks by index; dispose empties it.
     */
    private val panels = ArrayList<RsControl>()

    /**
     * Initialised with the fields, before init runs, so init and the handlers below can reach it;
     * it reads the screen's moment model.
     */
    private val infoPanel = WeatherStatePanel(screen.view.clientData.momentModel)

    /**
     * Subscribed to onShowSettings only in interactive mode; the screen work is posted to the main
     * thread instead of running inside the emitting call.
     */
    private val eventHandler = object : ObjectEventListener<String> {
        override fun onEvent(value: String) {
            fun showEvent() {
                val widget = screen.view.getSettings()
                // An id of currentSettings finishes the settings screen; any other id is recorded
                // as an exception and the screen is closed.
                when (value) {
                    "currentSettings" -> widget.finishScreen()
                    else -> {
                        Logger.recordException(IllegalStateException("Unexpected event id"))
                        widget.closeScreen()
                    }
                }
            }

            val t = Clock.getMainThread()
            t.post {
                showEvent()
            }
        }
    }

    private val errorHandler = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The error is read when the event fires, before posting, so a null error throws
            // IllegalStateException on the emitting thread and nothing is posted.
            val error = infoPanel.getWeatherError() ?: throw IllegalStateException("Required value was null.")

            fun showError(error: RsError) {
                // Uses the internal message and falls back to getErrorMessage only when the
                // internal one is null.
                val text = error.getInternalMessage() ?: error.getErrorMessage()
                val dialog = screen.view.getSettings().getView()
                dialog.setTitle(LocaleManager.getString("Error"))
                dialog.setText(text)
                dialog.show()
            }

            val t = Clock.getMainThread()
            t.post {
                showError(error)
            }
        }
    }

    /**
     * Panel visibility and size changes both lead to refresh, since either one alters the stack.
     */
    private val visibilityHandler = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            refresh()
        }
    }

    private val resizeHandler = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            refresh()
        }
    }

    /**
     * A touch anywhere on the HUD clears the pressed state of the weather panel.
     */
    private val closeHandler = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            infoPanel.resetPressed()
        }
    }

    /**
     * Screen state changes only re-evaluate visibility; they schedule no relayout.
     */
    private val screenHandler: () -> Unit = {
        updateVisibility()
    }

    /**
     * Assigned once in init; it is the parent of every panel and is what getInfoFlow returns.
     */
    private val infoFlow: RsControl
    private val livePanel: LiveInfoPanel
    private val flowPanel: VisibilitySlider

    init {
        LayoutOptions().setAlign(5)
        infoFlow = RsControl()
        infoFlow.name = "info-flow"

        // Panels are added to the flow in this order.
        panels.add(AppLandscapePanel(screen))
        livePanel = LiveInfoPanel(screen)
        panels.add(livePanel)
        // Actions are turned off when either debug flag is set.
        infoPanel.actionEnabled = !DebugFlags.hideInfoActions && !DebugFlags.lockInfoActions
        panels.add(infoPanel)
        infoPanel.setViewMode(screen.viewMode)
        // Mode 1 is the interactive screen; the settings and error handlers are attached only
        // then.
        val isInteractive = screen.view.getMode() == 1
        infoPanel.setPanelInteractive(isInteractive)
        if (isInteractive) {
            infoPanel.onShowSettings.add(eventHandler)
            infoPanel.onClearSettings.add(errorHandler)
        }
        flowPanel = VisibilitySlider(screen)
        // Reads the stage's default font style, so the stage must already exist when this
        // controller is built.
        flowPanel.fontStyle = screen.requireStage().getUiManager().fontManager.getDefaultFontStyle()
        panels.add(flowPanel)

        // Each panel gets the same two handlers and is added to the container in list order.
        for (panel in panels) {
            panel.visibleChanged.add(visibilityHandler)
            panel.sizeChanged.add(resizeHandler)
            infoFlow.addChild(panel)
        }

        screen.hud.onMotion.add(closeHandler)
        screen.stateChanged.add(screenHandler)
        // Evaluated once here so the container starts in the right visible state before any event
        // arrives.
        updateVisibility()
    }

    fun getInfoFlow(): RsControl = infoFlow

    /**
     * Runs for any panel visibility or size change: it schedules a container update, invalidates
     * the screen, then recomputes visibility.
     */
    private fun refresh() {
        infoFlow.scheduleUpdate()
        screen.invalidate()
        updateVisibility()
    }

    /**
     * Applies the screen's style index (the HUD restyles every controller on a change).
     */
    fun updateStyle() = updateVisibility()

    private fun updateVisibility() {
        // Visible only when the UI is simplified or the tutorial is complete, the style index is 0
        // and no messages are pending; for example, style index 1 hides it whatever the other
        // flags are.
        infoFlow.setVisible((DeviceInfo.isSimplifiedUi() || GeneralOptions.isTutorialComplete) && screen.styleIndex == 0 && !screen.hasPendingMessages())
    }

    /**
     * Each panel's handlers are removed before that panel is disposed, and the weather panel is
     * disposed in this loop because it is in panels. Clearing the list makes a later layoutPanels
     * place nothing.
     */
    fun dispose() {
        for (panel in panels) {
            panel.visibleChanged.remove(visibilityHandler)
            panel.sizeChanged.remove(resizeHandler)
            panel.dispose()
        }
        panels.clear()
        infoPanel.onShowSettings.remove(eventHandler)
        infoPanel.onClearSettings.remove(errorHandler)
        screen.stateChanged.remove(screenHandler)
        screen.hud.onMotion.remove(closeHandler)
    }

    /**
     * Stacks the visible panels downwards from [centerY], fitting each one between the
     * controls on the left and the inspector folder button on the right.
     */
    fun layoutPanels(centerY: Float) {
        // The !! throws if the screen has no stage.
        val stage = screen.getStage()!!
        val dp1 = stage.getUiManager().getDpiScale()
        LayoutOptions().setAlign(5)
        RsControl().name = "info-flow"
        val four = 4f
        // gap is 4 dp between stacked panels and dp16 is the margin unit; at a DPI scale of 2 they
        // are 8 and 32 pixels.
        val gap = four * dp1
        val dp16 = 16 * dp1

        val screenWidth = screen.getWidth()
        val infoContainer = screen.leftContainer

        // panelY is the y of the next panel; bottomY sums heights plus gaps and ends up as the
        // container height.
        var panelY = centerY
        var bottomY = 0f
        var isFirst = true

        val count = panels.size
        for (i in 0 until count) {
            val panel = panels[i]
            // Hidden panels take no space in the stack.
            if (!panel.isVisible()) continue
            val isFlowSlider = panel === flowPanel && flowPanel.isVisible()

            val two = 2f
            // The default x centres the panel: a screen 1000 wide and a panel 300 wide give x =
            // 350.
            var x = screenWidth / two - panel.getWidth() / two

            // In compact layout only the slider moves, stretched to the screen width minus 64 dp
            // and placed 32 dp from the left; other panels keep the centred x.
            if (DeviceInfo.isCompactLayout()) {
                if (isFlowSlider) {
                    flowPanel.setWidth(screenWidth - dp16 * four)
                    x = dp16 * two
                }
                if (isFirst) {
                    isFirst = false
                }
            } else {
                // The right bound is the inspector panel in full mode, otherwise the temperature
                // indicator.
                var folderButton: RsControl = screen.inspectorFolderController.inspectorPanel
                val collapsedFolderButton = screen.inspectorFolderController.temperatureIndicator
                if (!screen.inspectorFolderController.inspectorPanel.fullMode) {
                    folderButton = collapsedFolderButton
                }
                // rightInset is the span from the folder button to the screen's right edge; the
                // left bound is the right edge of the time indicator view.
                var rightInset = screenWidth - folderButton.getX()
                val dateButton = screen.timeIndicatorController.getView()
                val leftBoundsRight = dateButton.getX() + dateButton.getWidth()
                val margins = dp16 * two
                // If the panel does not fit between the date button and the folder, it moves to
                // the info container's top. If it does not fit beside the info container either,
                // it goes below that container, and finally below the folder with no right inset.
                // Example at scale 1: width 1000, date right edge 200, inset 150 and margins 32
                // leave 618, so a panel 700 wide falls to the next test.
                if (screenWidth - (leftBoundsRight + rightInset + margins) < panel.getWidth()) {
                    // Not enough room beside the date button: move below the info container or the folder.
                    val infoRight = infoContainer.getX() + infoContainer.getWidth()
                    panelY = infoContainer.getY()
                    if (screenWidth - (infoRight + rightInset + margins) < panel.getWidth()) {
                        panelY = infoContainer.getY() + infoContainer.getHeight() + gap
                        if (screenWidth - (rightInset + 0f + margins) < panel.getWidth()) {
                            panelY = folderButton.getY() + folderButton.getHeight() + gap
                            rightInset = 0f
                        }
                    }
                }
                // Centres the panel in the free span starting 16 dp right of the date button; with
                // the numbers above and a panel 500 wide, x = 200 + 16 + 309 - 250 = 275.
                x = leftBoundsRight + dp16 + (screenWidth - (leftBoundsRight + rightInset + margins)) / two - panel.getWidth() / two
                // The panel is then clamped to end at least 16 dp left of the folder button, and
                // its x to be no less than 0.
                if (panel.getWidth() + x > folderButton.getX() - dp16) {
                    x = folderButton.getX() - dp16 - panel.getWidth()
                }
                if (x < 0f) {
                    x = 0f
                }
                // The slider instead starts at 200 dp and stretches to 32 dp short of the folder
                // button's x.
                if (isFlowSlider) {
                    x = 200 * dp1
                    panel.setWidth(folderButton.getX() - x - margins)
                }
            }

            // Positions are truncated to whole pixels toward zero.
            panel.setX(x.toInt().toFloat())
            panel.setY(panelY.toInt().toFloat())
            bottomY += panel.getHeight() + gap
            // The next panel restarts from centerY plus the accumulated height, whatever fallback
            // y the current panel used.
            panelY = centerY + bottomY
        }
        // The height includes one gap after the last visible panel, and it is 0 when none are
        // visible.
        infoFlow.setHeight(bottomY)
    }

    /**
     * A resize only re-evaluates visibility; positions change only when layoutPanels is called.
     */
    fun onResize() {
        updateVisibility()
    }
}

/** The weather panel's actions (reload, details) are offered: its isActionEnabled. */
private var WeatherStatePanel.actionEnabled: Boolean
    get() = isActionEnabled
    set(value) {
        isActionEnabled = value
    }

/** The error of the weather the panel shows, null when there is none. */
private fun WeatherStatePanel.getWeatherError(): RsError? = weatherError

/** The screen's display mode (1: the interactive main screen), as the flow reads it below. */
private val LandscapeHudScreen.viewMode: Int
    get() = view.getMode()

/** The weather panel offers its actions (the pencil, settings and errors) in display mode 1 only. */
private fun WeatherStatePanel.setViewMode(mode: Int) = setPanelInteractive(mode == 1)
