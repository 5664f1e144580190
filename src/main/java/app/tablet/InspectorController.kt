/*
 * Switches the inspector folder between its mini and full mode and moves the nearby HUD widgets
 * along with it, either at once when options or the stage change, or through a timed animation.
 * onAddedToStage subscribes to options, stage resize, the moment model, clicks and the inspector's
 * own events, and dispose unsubscribes them. updateLayout records start and end positions of the
 * neighbouring widgets in PairTweens. animateOpen then starts a DelayTimer whose ticks advance
 * animValue, ease it and pass it to setOpenProgress, which sets the folder's alpha and the tween
 * positions. When the animation ends, finishLayout sets fullMode from the progress, and
 * runPendingOpen writes the resulting visibility back to the UI options.
 */
package app.tablet

import runtime.Clock
import app.moment.MomentModel
import app.locale.LocaleManager
import app.landscape.effects.MiniInspectorView
import app.analytics.Analytics2
import animation.EventStream
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import device.DeviceInfo
import inspector.InspectorFolder
import inspector.MomentContainer
import app.time.DelayTimer
import app.time.TimeUtils
import app.time2.NameHashes
import app.tween.PairTween
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class InspectorController(
    private val screen: LandscapeHudScreen,
    val inspector: MomentContainer,
    val temperatureIndicator: MiniInspectorView,
) {
    /**
     * True from updateLayout until finishLayout; only in that span do the tweens hold positions
     * that setOpenProgress can move.
     */
    private var layoutReady = false
    private var topBarHidden = false
    /**
     * Direction the current layout was built for; a click during an animation requests the
     * opposite of it.
     */
    private var opening = false
    var openProgress = 0f
        private set
    /**
     * Set only by a click, so that runPendingOpen stores the final open state in the options
     * exactly once, after the animation ends.
     */
    private var pendingOpen = false
    private var inspectorBounds: PairTween? = null
    private var rightPanelBounds: PairTween? = null
    private var topPanelBounds: PairTween? = null
    private var bottomPanelBounds: PairTween? = null
    private var footerBounds: PairTween? = null
    private var animating = false
    private var animValue = 0f
    /**
     * Progress per millisecond, and its sign gives the direction: at 0.004 a full open or close
     * takes 250 ms of ticks.
     */
    private var animSpeed = 0.004f
    private var ticker: DelayTimer
    private var animLastTime: Long = 0
    /**
     * Guards the one-time setup in onAddedToStage.
     */
    private var addedToStage = false

    val inspectorPanel = InspectorFolder(inspector, temperatureIndicator)
    private var timeModel: MomentModel = screen.view.clientData.momentModel
    private val interpolator = EventStream()

    init {
        val stepMs = 1L
        ticker = DelayTimer(stepMs)
        inspectorPanel.onAddedToStage.add(this::onAddedToStage)
    }

    /**
     * Option changes reach the screen's thread through a post, and the folder is then re-evaluated
     * without snapping its progress.
     */
    private val threadListener = object : SimpleEventListener {
        override fun onEvent() {
            screen.threadController.post {
                // The fragment's stop and view destroy change the options just before the screen is
                // disposed: the task then finds it disposed, off its stage.
                if (screen.isDisposed) return@post
                applyOpenState(false)
                screen.refreshLayout()
            }
        }
    }

    private val modelListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onDelta(event as DeltaEvent)
        }

        fun onDelta(value: DeltaEvent) {
            applyButtonState()
        }
    }

    /**
     * A resize can turn a tablet between landscape and portrait, which changes whether full mode
     * is allowed.
     */
    private val stageSizeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            applyOpenState(false)
        }
    }

    private val inspectorStateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            inspectorPanel.refresh()
        }
    }

    private val hudVisibilityListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Clicks are ignored while a layout is prepared but the animating flag is off.
            val layoutPending = isLayoutReady && !isAnimating
            if (layoutPending) return
            // With the HUD hidden a click only resets the HUD scroll and starts no animation.
            if (!UiOptions.hud.isVisible) {
                screen.hud.resetScroll()
                return
            }
            // Mid-animation a click reverses the current direction; otherwise it toggles the mode,
            // so a folder already in full mode is asked to close.
            val requestedOpen = if (isLayoutReady) {
                !opening
            } else {
                !inspectorPanel.fullMode
            }
            pendingOpen = true
            animateOpen(requestedOpen)
        }
    }

    private val pageChangedListener = PageChangedListener()

    private val animationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onTick(event as DelayTimer)
        }

        // Advances by elapsed wall time, not by tick count: 16 ms at speed 0.004 adds 0.064, and
        // the value is clamped to 0..1, which also marks the end.
        fun onTick(value: DelayTimer) {
            val now = Clock.now()
            val delta = now - animLastTime
            animLastTime = now
            animValue += (delta * animSpeed)
            var atEnd = false
            if (animSpeed > 0) {
                if (animValue > 1) {
                    animValue = 1f
                    atEnd = true
                }
            } else if (animValue < 0) {
                animValue = 0f
                atEnd = true
            }
            // The eased value, not the linear one, is what moves the folder and the widgets.
            val interpolatedValue = interpolator.getInterpolation(animValue)
            setOpenProgress(interpolatedValue)
            if (atEnd) {
                endAnimation()
            }
        }
    }

    val isLayoutReady: Boolean
        get() = layoutReady

    val isAnimating: Boolean
        get() = animating

    /**
     * The HUD's swipe drives the folder's progress between its begin and end: the folder counts
     * as animating meanwhile, as under its own animation.
     */
    fun setAnimating(value: Boolean) {
        animating = value
    }

    /**
     * Safe to call when idle; it detaches the tick listener so that a later animateOpen can attach
     * it again without adding it twice.
     */
    private fun stopAnimation() {
        if (!animating) return
        ticker.stop()
        ticker.tickEvent.removeListener(animationListener)
        animating = false
    }

    /**
     * Full mode needs both the HUD and the inspector visible, and on tablets also landscape. With
     * z false on a phone, fullMode stays unchanged and only the layout is refreshed. With z true
     * the progress also snaps to 1 or 0.
     */
    private fun applyOpenState(z: Boolean) {
        val hudVisible = UiOptions.hud.isVisible
        val inspectorVisible = UiOptions.Hud.inspector.isVisible
        val isLandscape = screen.requireStage().isLandscape()
        var openFull = false
        if (hudVisible && inspectorVisible) {
            openFull = true
        }
        if (DeviceInfo.isTablet()) {
            openFull = openFull && isLandscape
        }
        if (inspectorPanel.fullMode == openFull) return
        if (z || DeviceInfo.isTablet()) {
            inspectorPanel.fullMode = openFull
            if (z) setOpenProgress(if (openFull) 1f else 0f)
        }
        screen.refreshLayout()
    }

    /**
     * Applies the screen's style index (the HUD restyles every controller on a change).
     */
    fun updateStyle() = applyButtonState()

    /**
     * Shows the date once the moment's local time has reached the end of the forecast range,
     * converted from GMT to the moment's time zone. Style index 2 forces the date and alt style,
     * and only style 0 makes the label active. Without a time label nothing is changed.
     */
    private fun applyButtonState() {
        val momentModel = timeModel
        val timeContainer = inspector.timeLabel
        if (timeContainer == null) return
        val locationInfo = momentModel.location.weather.forecast
        val currentRange = locationInfo.getRange()
        var showDate = false
        if (currentRange != null) {
            val futureTime = TimeUtils.gmtToLocal(currentRange.end, momentModel.moment.getTimeZone())
            if (TimeUtils.compareDates(momentModel.moment.localTime, futureTime, true) >= 0) {
                showDate = true
            }
        }
        val active = showDate || screen.styleIndex == 2
        timeContainer.setShowDate(active)
        timeContainer.setAltStyle(active)
        timeContainer.setActive(screen.styleIndex == 0)
    }

    /**
     * The mode is decided by the 0.5 threshold: ending at 0.6 leaves full mode on, at 0.4 off.
     */
    private fun finishLayout() {
        layoutReady = false
        inspectorPanel.fullMode = openProgress > 0.5f
        inspectorPanel.resetView()
    }

    private fun endAnimation() {
        stopAnimation()
        finishLayout()
        runPendingOpen()
    }

    /**
     * The listener removes itself before anything else, and a second call throws.
     * applyOpenState(true) sets the mode and snaps the progress before any listener can react.
     */
    private fun onAddedToStage() {
        if (addedToStage) throw IllegalStateException("Added twice")
        inspectorPanel.onAddedToStage.removeListener(this::onAddedToStage)
        addedToStage = true
        inspectorPanel.setBinding(screen.hudReadConflict)
        applyOpenState(true)
        inspectorPanel.clickSignal.addListener(hudVisibilityListener)
        YoModel.options.onChange.addListener(threadListener)
        screen.requireStage().onResize.addListener(stageSizeListener)
        timeModel.deltaEvent.addListener(modelListener)
        inspector.visibilityState.addListener(pageChangedListener)
        inspector.worldLayout.positionChanged.addListener(inspectorStateListener)
        applyButtonState()

        val eventLogger = Analytics2

        eventLogger.logEvent("inspector_open",
            hashMapOf("open" to NameHashes.fromBoolean(inspectorPanel.fullMode))
        )

        eventLogger.logEvent("inspector_swiped",
            hashMapOf("swiped" to NameHashes.fromBoolean(UiOptions.Hud.inspector.isPageChanged))
        )
    }

    /**
     * Posted to the UI thread, so the option change and the listeners it triggers run after the
     * current tick has finished.
     */
    private fun runPendingOpen() {
        if (!pendingOpen) return
        pendingOpen = false
        val shouldShow = openProgress > 0.5f
        Clock.uiThread().post { UiOptions.Hud.inspector.isVisible = shouldShow }
    }

    fun updateButtons() = applyButtonState()

    fun setTopBarHidden(hidden: Boolean) {
        topBarHidden = hidden
    }

    fun setOpenProgress(f: Float) {
        openProgress = f
        inspectorPanel.updateAlpha(f)
        // Widgets move only within the middle of the progress: f = 0.2 gives 0, f = 0.45 gives
        // 0.5, and f = 0.7 or more gives 1, so they stay put for the first fifth.
        val alphaRamp = min(1.0, max(0.0, (f - 0.2) * 2.0)).toFloat()
        inspectorBounds?.let { it.setProgress(alphaRamp) }
        rightPanelBounds?.let { it.setProgress(alphaRamp) }
        topPanelBounds?.let { it.setProgress(alphaRamp) }
        bottomPanelBounds?.let { it.setProgress(alphaRamp) }
        footerBounds?.let { it.setProgress(alphaRamp) }
    }

    /**
     * If a layout already exists, a running animation is stopped so that a caller such as a swipe
     * can drive the progress directly.
     */
    fun ensureLayout(open: Boolean) {
        if (layoutReady) {
            if (animating) stopAnimation()
            return
        }
        updateLayout(open)
    }

    /**
     * Tweens are cleared first and rebuilt only on tablets, so on other devices the progress
     * changes the folder's alpha but moves no widget.
     */
    private fun updateLayout(open: Boolean) {
        layoutReady = true
        opening = open
        inspectorBounds = null
        rightPanelBounds = null
        topPanelBounds = null
        bottomPanelBounds = null
        footerBounds = null
        inspectorPanel.layoutView(open)
        val stage = inspectorPanel.requireStage()
        val pxSize = stage.getUiManager().getDpiScale()
        val iconSize = screen.unitSize

        if (DeviceInfo.isTablet()) {
            // Time indicator rect: moves out to the left as the inspector opens
            val iconSnapshot = screen.timeIndicatorController.getView()
            val iconBounds = iconSnapshot
            val iconRect = PairTween(iconBounds.xWrapper, iconBounds.yWrapper)
            iconRect.setStart(screen.leftMarginValue, iconBounds.getY())
            // The end x puts the indicator a full width plus 30 scaled pixels past the left edge,
            // so it ends off screen.
            iconRect.setEnd(-iconBounds.getWidth() - 30 * pxSize, iconBounds.getY())
            inspectorBounds = iconRect

            // Landscape renderer rect: follows the bottom of the inspector
            val landscapeRenderer = screen.landscapeRenderer
            bottomPanelBounds = null
            if (landscapeRenderer.isVisible()) {
                val landscapeRect = PairTween(landscapeRenderer.xWrapper, landscapeRenderer.yWrapper)
                val landscapeStartY = inspectorPanel.getY() + inspectorPanel.miniView.getHeight() + iconSize
                landscapeRect.setStart(landscapeRenderer.getX(), landscapeStartY)
                landscapeRect.setEnd(landscapeRenderer.getX(), inspectorPanel.getY() + inspectorPanel.fullView.getHeight() + iconSize)
                bottomPanelBounds = landscapeRect
            }

            // Live button rect: placed below the landscape renderer when it is visible
            val topInset = if (landscapeRenderer.isVisible() && !topBarHidden) landscapeRenderer.getHeight() + iconSize else 0f
            val fullHeightInset = if (landscapeRenderer.isVisible()) landscapeRenderer.getHeight() + iconSize else 0f
            val liveButton = screen.liveButtonController.container
            val liveBounds = liveButton
            val liveRect = PairTween(liveBounds.xWrapper, liveBounds.yWrapper)
            var topYOffset = iconBounds.getY() + iconBounds.getHeight() + iconSize
            // In right-to-left layouts the live button's start is measured from the folder and the
            // temperature indicator instead of the time indicator.
            if (LocaleManager.rtlLayout) {
                topYOffset = inspectorPanel.getY() + temperatureIndicator.getHeight() + iconSize + 15 * pxSize
            }
            liveRect.setStart(liveBounds.getX(), topYOffset + iconSize + topInset)
            liveRect.setEnd(liveBounds.getX(), inspectorPanel.getY() + inspectorPanel.fullView.getHeight() + iconSize + fullHeightInset)
            rightPanelBounds = liveRect

            // Action container rect
            val actionContainer = screen.actionsContainer
            val actionRect = PairTween(actionContainer.xWrapper, actionContainer.yWrapper)
            actionRect.setStart(actionContainer.getX(), inspectorPanel.getY() + inspectorPanel.miniView.getHeight() + iconSize + topInset)
            actionRect.setEnd(actionContainer.getX(), inspectorPanel.getY() + inspectorPanel.fullView.getHeight() + iconSize + fullHeightInset)
            topPanelBounds = actionRect

            // Precipitation chance rect: placed below the action container
            val miniPanelTopOffset = if (!topBarHidden) topInset + (actionContainer.getHeight() + iconSize) else topInset
            val miniPanelFullOffset = fullHeightInset + (actionContainer.getHeight() + iconSize)
            val precipitationChance = screen.precipitationChanceController.box
            val precipitationChanceBounds = precipitationChance
            val miniPanelRect = PairTween(precipitationChanceBounds.xWrapper, precipitationChanceBounds.yWrapper)
            miniPanelRect.setStart(precipitationChanceBounds.getX(), inspectorPanel.getY() + inspectorPanel.miniView.getHeight() + iconSize + miniPanelTopOffset)
            miniPanelRect.setEnd(precipitationChanceBounds.getX(), inspectorPanel.getY() + inspectorPanel.fullView.getHeight() + iconSize + miniPanelFullOffset)
            footerBounds = miniPanelRect
        }
    }

    /**
     * The direction is set before the early return, so calling this again during an animation
     * reverses it in place. Without a layout it builds one and starts from the opposite end: 0 for
     * opening, 1 for closing.
     */
    fun animateOpen(z: Boolean) {
        animSpeed = abs(animSpeed) * if (z) 1 else -1
        if (animating) return
        animating = true
        val currentValue = if (layoutReady) {
            openProgress
        } else {
            updateLayout(z)
            if (z) 0f else 1f
        }
        animValue = currentValue
        ticker.tickEvent.addListener(animationListener)
        animLastTime = Clock.now()
        ticker.start()
    }

    /**
     * Unsubscribes everything that onAddedToStage subscribed; the position listener is removed
     * only if the inspector reports itself initialized.
     */
    fun dispose() {
        val panel = inspectorPanel
        if (animating) stopAnimation()
        timeModel.deltaEvent.removeListener(modelListener)
        YoModel.options.onChange.unsubscribe(threadListener)
        screen.requireStage().onResize.removeListener(stageSizeListener)
        panel.clickSignal.removeListener(hudVisibilityListener)
        if (inspector.isInitialized()) {
            inspector.worldLayout.positionChanged.removeListener(inspectorStateListener)
        }
        inspector.visibilityState.removeListener(pageChangedListener)
        panel.dispose()
    }

    /**
     * Ends a swipe-driven layout the same way an animation ends, without running the pending open.
     */
    fun pauseLayout() = finishLayout()

    /**
     * Any visibility change of the inspector sets the page-changed option, always on the UI
     * thread.
     */
    class PageChangedListener : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            Clock.uiThread().post { markPageChanged() }
        }

        private fun markPageChanged() {
            UiOptions.Hud.inspector.isPageChanged = true
        }
    }
}
