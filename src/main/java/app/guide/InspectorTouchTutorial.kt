/*
 * Runs the inspector tap tutorial. A finger sprite points at the temperature indicator, a caption
 * sits below the HUD, and the inspector folder's alpha pulses once a second. The start method
 * grabs the indicator and folder, adds the moment and folder-click listeners, starts the pulse
 * timer, then builds the views. After that, updateVisibility decides whether the hint shows, and
 * positionFinger places it on every resize or visibility change. A click on the folder calls
 * finish. That removes every listener and view, restores the folder alpha, marks the tutorial
 * complete on the main thread and dispatches eventDispatcher.
 */
package app.guide

import app.analytics.Analytics2
import app.analytics.ErrorReporter
import app.landscape.effects.MiniInspectorView
import app.locale.LocaleManager
import runtime.Clock
import app.time.DelayTimer
import app.time.Moment
import app.window.AppWindow
import graphics.math.Vec2
import inspector.InspectorFolder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import rs.core.event.ActionSignal
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import app.button.RsButton
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.core.options.GeneralOptions
import app.button.ButtonDataSource
import app.button.ControlRegistry
import app.button.ControlValidator
import app.header.HeaderBar
import app.moment.MomentModel
import app.tablet.HudSwipePanel
import app.tablet.InspectorController
import app.tablet.LandscapeHudScreen
import app.text.FontStyle
import app.text.TextField
import app.window.WeatherModelHolder
import inspector.MomentContainer
import landscape.YoStage
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.TextureAtlas
import xd.YoGlView

/**
 * Every lateinit field is set in start or createViews, so start must run before any listener fires
 * or finish is called.
 */
class InspectorTouchTutorial(private val win: AppWindow) {
    private lateinit var descriptionLabel: RsButton
    private lateinit var fingerImage: DisplayObjectContainer
    /**
     * This is the UI scale. For the finger sprite it is multiplied by the stage's own scale.
     */
    private var scale = 0f
    private lateinit var inspectorFolder: InspectorFolder

    private lateinit var indicator: MiniInspectorView
    private lateinit var timer: DelayTimer
    private var started = false

    /**
     * The moment's live state is one of the visibility conditions, so every moment change
     * re-evaluates it.
     */
    private val touchListener = object: ObjectEventListener<Any?> {
        fun onChange(value: Moment) {
            updateVisibility()
        }

        override fun onEvent(event: Any?) {
            onChange(event as Moment)
        }
    }

    /**
     * The views and listeners are removed at once, while the completion flag is written later on
     * the main thread. eventDispatcher fires last, after cleanup.
     */
    private fun finish() {
        Analytics2.logEvent("tut_inspector_touch_done", null)
        Clock.getMainThread().post {
            setInspectorSeen()
        }
        detachListeners()
    }

    private fun setInspectorSeen() {
        GeneralOptions.isTutorialInspectorComplete = true
    }

    /**
     * Alpha is reset to 1 so the folder is not left dimmed partway through a pulse. The views are
     * removed only if they are still parented.
     */
    private fun detachListeners() {
        timer.stop()
        timer.tickEvent.remove(this.timerListener)
        inspectorFolder.alpha = 1f
        val m = win.stage.general.moment
        inspectorFolder.clickSignal.remove(this.folderClickListener)
        m.changeEvent.remove(this.touchListener)
        val view = win.miniInspectorView
        val screen = view.screen
        val stage = view.stage
        screen.onStage.remove(this.stageSizeListener)
        indicator.onVisible.remove(this.indicatorListener)
        indicator.onExpand.remove(this.tooltipListener)
        stage.onStage.remove(this.indicatorLoadListener)
        view.overlay.rootControl.onVisibilityChange.remove(this.inspectorListener)
        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null) {
            val parent = descriptionLabel.requireParent()
            parent.removeChild(descriptionLabel)
        }
        eventDispatcher.dispatch()
    }

    /**
     * This anchors the finger at the indicator's bottom edge, 2 scaled px lower, on its left
     * corner or its right corner in RTL. The point is mapped from the indicator's parent to the
     * finger's parent. The finger tilts 45 degrees, and the other way in RTL. It does nothing
     * while the finger is hidden or the indicator is off the display list.
     */
    private fun positionFinger() {
        if (!fingerImage.isVisible) return
        if (indicator.parent == null) {
            return
        }
        val view = win.miniInspectorView
        val stage = view.stage
        val screen = view.screen
        val scale = stage.rect.scale
        indicator.validate()
        var x = indicator.getX()
        if (LocaleManager.rtl) {
            x = indicator.getX() + indicator.getWidth()
        }
        val y = indicator.getY() + indicator.height
        val p = Vec2(x, y + 2 * scale)
        indicator.requireParent().localToGlobal(p, p)
        fingerImage.requireParent().globalToLocal(p, p)
        fingerImage.x = p.values[0]
        fingerImage.y = p.values[1]
        fingerImage.rotation = (if (LocaleManager.rtl) -1 else 1) * PI.toFloat() / 4f
        // The label is validated, given its width limit, invalidated and validated again, so that
        // getWidth below reflects the new limit. For example, at scale 2 on a 500 px stage, the
        // limit is min(480, 600) = 480.
        descriptionLabel.layout()
        descriptionLabel.textLayout.setWidthLimit(min(stage.stageWidth - 10 * scale, 300 * scale))
        descriptionLabel.relayoutText()
        descriptionLabel.layout()
        var dx = stage.stageWidth / 2 - descriptionLabel.getWidth() / 2
        // The caption goes below the HUD, 25 scaled px lower plus 50 more for the finger, cut to
        // whole pixels. For example, a HUD height of 100 at scale 2 gives 150 + 100 = 250.
        var dy = (screen.bottomBar.height + 25 * scale).toInt().toFloat()
        dy += (50 * scale).toInt().toFloat() // finger

        dx = dx.toInt().toFloat()
        descriptionLabel.x = dx
        descriptionLabel.y = dy
    }

    /**
     * The finger is added to the stage and the caption to the screen, so each one converts
     * coordinates through its own parent. The pivot puts the sprite's point (72, 0) at the
     * computed position. positionFinger runs before the visibility check, so it places the finger
     * only if the finger is already visible.
     */
    private fun createViews() {
        val view = win.miniInspectorView
        val screen = view.screen
        val stage = view.stage
        val rect = stage.rect
        val scale = rect.scale
        this.scale = UiScale.getScale()

        this.fingerImage = checkNotNull(win.atlas).getSprite("finger")
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = this.scale * scale
        fingerImage.scaleY = this.scale * scale

        stage.addChild(this.fingerImage)
        val textField = RsButton()
        textField.alphaName = "alpha"
        textField.colorName = "color"
        textField.isInteractive = false

        textField.fontStyle = rect.padding.height
        textField.dataSource = screen.landscapeDataSource
        descriptionLabel = textField
        val dynamicText = textField
        screen.addChild(dynamicText)
        dynamicText.text = LocaleManager.getString("Tap the temperature to reveal weather information")

        stage.onStage.add(this.indicatorLoadListener)
        positionFinger()

        screen.onStage.add(this.stageSizeListener)
        indicator.onVisible.add(this.indicatorListener)
        indicator.onExpand.add(tooltipListener)
        view.overlay.rootControl.onVisibilityChange.add(inspectorListener)
        updateVisibility()
    }

    /**
     * The hint shows only if all of these hold: the indicator is expanded, the folder is not in
     * full mode, the moment is live and the full inspector overlay is not visible. When the result
     * is unchanged it returns early, so the timer and alpha are touched only on a change.
     */
    private fun updateVisibility() {
        val m = win.stage.general.moment
        val view = win.miniInspectorView
        val screen = view.screen
        val rootControl = view.overlay.rootControl
        val folder = screen.header.inspectorFolder

        val value = indicator.expanded && !folder.isFullMode() && m.isLive() && !rootControl.isVisible()
        if (fingerImage.isVisible() == value) return
        fingerImage.setVisible(value)
        descriptionLabel.setVisible(value)
        positionFinger()
        timer.setRunning(value)
        if (!value) {
            inspectorFolder.alpha = 1f
        }

    }

    private val indicatorListener = object: ObjectEventListener<Any?> {
        fun onVisibleChange(value: Event) {
            positionFinger()
        }

        override fun onEvent(event: Any?) {
            onVisibleChange(event as Event)
        }
    }

    private val indicatorLoadListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            positionFinger()
        }
    }

    private val inspectorListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateVisibility()
        }
    }

    private val stageSizeListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            positionFinger()
        }
    }

    private val tooltipListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateVisibility()
        }
    }

    /**
     * The alpha makes a one-second triangle wave between 0.2 and 1.0. At 0 ms it is 0.5*1.6+0.2 =
     * 1.0, at 250 ms it is 0.6, and at 500 ms it is 0.2.
     */
    private val timerListener = object: ObjectEventListener<Any?> {
        fun onTick(value: DelayTimer) {
            val s = abs((Clock.getTime() % 1000L).toFloat() / 1000L - 0.5f) * 0.8f * 2f + 0.2f
            inspectorFolder.alpha = s
        }

        override fun onEvent(event: Any?) {
            onTick(event as DelayTimer)
        }
    }


    /**
     * This fires once per finish, at the end of detachListeners.
     */
    val eventDispatcher = ActionSignal()
    private val folderClickListener = object: ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            finish()
        }
    }

    /**
     * A second call is reported to the error reporter but not refused, and the rest of the method
     * still runs.
     */
    fun start() {
        if (this.started) {
            ErrorReporter.recordException(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }
        this.started = true
        Analytics2.logEvent("tut_inspector_touch_start", null)
        val screen = this.win.miniInspectorView.screen
        this.indicator = screen.header.indicator
        this.win.stage.general.moment.changeEvent.add(this.touchListener)
        inspectorFolder = screen.header.inspectorFolder
        this.inspectorFolder.clickSignal.add(this.folderClickListener)
        this.timer = DelayTimer(16)
        this.timer.tickEvent.add(this.timerListener)
        timer.start()
        this.createViews()
    }
}

// The names this tutorial reads, joined to the window's GL view and its screen (the same paths
// TutorialHudSwipeController takes).

/** The GL view holding the screen whose temperature indicator the finger points at. */
private val AppWindow.miniInspectorView: YoGlView
    get() = glView

/** The window's model session (its location and moment). */
private val AppWindow.stage: WeatherModelHolder
    get() = landscapeSession

/**
 * This gives the moment model, whose live state and change event drive visibility.
 */
private val WeatherModelHolder.general: MomentModel
    get() = momentModel

private val AppWindow.atlas: TextureAtlas?
    get() = textureAtlas

private fun UiScale.getScale(): Float = scale

/** The stage's UI manager: its scale and fonts. */
private val YoStage.rect: ControlValidator
    get() = uiManager

/**
 * This is the stage width in pixels, used to center the caption and to limit its width.
 */
private val YoStage.stageWidth: Float
    get() = getPixelWidth().toFloat()

/** The stage was resized. */
private val YoStage.onStage: FunctionSignal
    get() = onResize

private val ControlValidator.padding: ControlRegistry
    get() = fontManager

/** The caption's font. */
private val ControlRegistry.height: FontStyle
    get() = mediumFontStyle

/** The screen's size changed (RsBox.setSize emits stateEvent). */
private val LandscapeHudScreen.onStage: FunctionSignal
    get() = stateEvent

/** The HUD panel at the top; the caption goes under it. */
private val LandscapeHudScreen.bottomBar: HudSwipePanel
    get() = hud

private val LandscapeHudScreen.landscapeDataSource: ButtonDataSource
    get() = hudReadConflict

/**
 * checkNotNull throws IllegalStateException while the controller has no inspector panel.
 */
private val HeaderBar.inspectorFolder: InspectorFolder
    get() = checkNotNull(screen.inspectorFolderController.inspectorPanel)

private val HeaderBar.indicator: MiniInspectorView
    get() = screen.inspectorFolderController.temperatureIndicator

/** The inspector the folder opens over the screen (visible in full mode). */
private val YoGlView.overlay: InspectorController
    get() = screen.inspectorFolderController

/**
 * Each read makes a new wrapper. The wrapper holds nothing of its own, so an add and a later
 * remove still reach the same visibleChanged signal.
 */
private val InspectorController.rootControl: InspectorOverlayRoot
    get() = InspectorOverlayRoot(inspector)

/**
 * The full inspector as an overlay: shown once the folder has added it and while it is not hidden
 * (its visibility is true before its first full-mode use, when it is not yet added).
 */
private class InspectorOverlayRoot(private val inspector: MomentContainer) {
    val onVisibilityChange: FunctionSignal
        get() = inspector.visibleChanged

    fun isVisible(): Boolean = inspector.parent != null && inspector.isVisible()
}

private val MiniInspectorView.onVisible: FunctionSignal
    get() = visibleChanged

/** Fires when the indicator's expanded state changes. */
private val MiniInspectorView.onExpand: FunctionSignal
    get() = visibilityEvent

private val MiniInspectorView.expanded: Boolean
    get() = getExpanded()

/**
 * Full mode hides the hint, since updateVisibility requires this to be false.
 */
private fun InspectorFolder.isFullMode(): Boolean = fullMode

private fun RsButton.layout() = validate()

/**
 * Reading this makes sure the button has its label, which is the text field the width limit is set
 * on.
 */
private val RsButton.textLayout: TextField
    get() = ensureLabel()

private fun TextField.setWidthLimit(value: Float) = setMaxWidth(value)

/** The caption is laid out again with its new width limit. */
private fun RsButton.relayoutText() = invalidate()
