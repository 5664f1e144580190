package app.badges

import app.track.TextFormat
import app.track.TapListener
import app.football.FootballScreen
import graphics.math.Vec2
import app.locale.LocaleManager
import util.MathUtil
import app.moment.MomentModel
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.Tooltip
import runtime.Clock
import app.text.TextField
import app.text.TextFieldFactory
import app.time.DelayTimer
import app.time.TimeUtils
import yo.core.options.HintOptions
import yo.lib.mp.model.options.GameOptions
import xd.YoGlView
import app.button.ControlRegistry
import app.moment.SeasonModel
import app.tablet.LandscapeHudScreen
import app.text.FontStyle
import app.time.CalendarFactory
import app.view.task.ViewRunner
import app.window.GameLauncher
import app.window.ScreenPresenter
import landscape.YoStage
import rs.core.event.FunctionSignal
import java.util.Calendar

/**
 * Badge with a spinning ball that shows only around a fixed date window. Tapping it opens
 * FootballScreen and marks the hint as seen.
 */
class FootballHint(private val view: YoGlView) : EventfulScene() {
    private val context: MomentModel
    private var ball: TextureDisplayObject
    private var countLabel: TextField
    private var ballSize: Float
    private val showFrom: Long
    private val showUntil: Long
    private val timer: DelayTimer = DelayTimer(16L)

    // A quarter of a degree per tick
    private var rotationSpeed = 0.004363323f
    private var hideAt = -1L
    private var hintVisible = false
    private val tickListener: ObjectEventListener<Any?>
    private val stageListener: ObjectEventListener<DelayTimer>
    private val dayListener: ObjectEventListener<Any?>
    private val dispatcher = TapListener()
    private var tooltip: Tooltip? = null
    private val tapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            activate()
        }
    }
    private val tooltipListener: ObjectEventListener<Any?>

    init {
        val atlas = YoStage.getInstance().atlas
        context = view.getModel().momentModel
        val uiManager = view.getRenderer().getUiManager()
        val scale = uiManager.getDpiScale()
        ball = TextureDisplayObject(atlas.requireRegion("soccer-ball"))
        ball.setName("ball")
        // The pivot is set in unscaled units, dividing by the current scale, so the ball spins
        // around its centre.
        ball.setPivotX(ball.getWidth() / 2 / ball.getScale())
        ball.setPivotY(ball.getHeight() / 2 / ball.getScale())
        interactive = true
        dispatcher.attach(this, tapHandler)
        val buttonHeight = 50 * scale
        minWidth = buttonHeight
        minHeight = buttonHeight
        addChild(ball)
        val style = uiManager.fontManager.getTextStyle()
        val label = TextFieldFactory.create(style)
        this.countLabel = label
        label.setText("?")
        label.color = 0x000000
        val dropShadow = TextFormat(0x888888, 0.8f)
        dropShadow.distance = 2f
        dropShadow.blur = 2f
        label.setDropShadow(dropShadow)
        addChild(label)
        addChild(label)
        // Scales the ball so its height matches the label font size. ballSize is read only after
        // scaling, so layout uses the on-screen width.
        val size = style.getFontSize() * 1 / ball.getHeight()
        ball.setScaleX(size)
        ball.setScaleY(size)
        ballSize = ball.getWidth()
        val calendar = Clock.createCalendar()
        calendar.set(1, 2022)
        calendar.set(2, 10)
        calendar.set(5, 21)
        showFrom = calendar.getTimeMillis()
        calendar.set(1, 2022)
        calendar.set(2, 11)
        calendar.set(5, 18)
        showUntil = calendar.getTimeMillis()
        // Keeps the tooltip pinned to the ball whenever the UI root changes. If the parent is
        // hidden, the tooltip is disposed instead of moved.
        tickListener = ObjectEventListener<Any?> {
            if (tooltip == null) {
                return@ObjectEventListener
            }
            val parent = this.parent as DisplayObjectContainer
            if (!parent.isVisible) {
                tooltip?.let {
                    it.dispose()
                    tooltip = null
                    return@ObjectEventListener
                }
            }
            positionTooltip()
        }
        stageListener = object : ObjectEventListener<DelayTimer> {
            override fun onEvent(value: DelayTimer) {
                handleRun()
            }

            private fun handleRun() {
                ball.setRotation(ball.getRotation() + rotationSpeed)
                // hideAt of -1 means no tooltip is pending. Once the time passes it is reset
                // first, so the tooltip is shown at most once per scheduling.
                if (hideAt != -1L && Clock.currentTimeMillis() > hideAt) {
                    hideAt = -1L
                    if (isVisible) {
                        showTooltip()
                    }
                }
            }
        }
        dayListener = ObjectEventListener<Any?> {
            updateVisibility()
        }
        tooltipListener = ObjectEventListener<Any?> {
            val current = checkNotNull(tooltip)
            // Only close reason 2 marks the hint as seen. Any other close leaves it unseen, so it
            // is scheduled again on the next stage add.
            if (current.closeReason == 2) {
                Clock.getMainThread().post {
                    GameOptions.Football.isSeen = true
                }
            }
            this.tooltip = null
        }
    }

    /**
     * Reflects the result of the last updateVisibility call.
     */
    override fun isReady(): Boolean {
        return hintVisible
    }

    override fun doDispose() {
        context.day.onChange.remove(dayListener)
        dispatcher.dispose()
        tooltip?.dispose()
        tooltip = null
        super.doDispose()
    }

    override fun doStageAdded() {
        timer.onTick.add(stageListener)
        timer.start()
        updateVisibility()
        if (!GameOptions.Football.isSeen && HintOptions.isEnabled()) {
            // A first-time hint appears about one second after the badge is staged, unless it was
            // already seen or hints are disabled.
            hideAt = Clock.currentTimeMillis() + 1000L
        }
        view.getUiRoot().getOnChange().add(tickListener)
    }

    /**
     * Mirrors doStageAdded, so an off-stage badge gets no timer or UI-root events. Day changes
     * still reach it, so it can report when it becomes ready again.
     */
    override fun doStageRemoved() {
        view.getUiRoot().getOnChange().remove(tickListener)
        timer.onTick.remove(stageListener)
        timer.stop()
    }

    override fun onUpdate() {
        val scale = view.getRenderer().getUiManager().getDpiScale()
        val space = 4 * scale
        ball.setX(MathUtil.round(scale * 8 + ballSize / 2))
        ball.setY(MathUtil.round(ballSize / 2))
        countLabel.setX(MathUtil.round(ball.getX() + ballSize / 2 + space))
        countLabel.setY(MathUtil.round(ball.getY() - countLabel.getHeight() / 2))
        setContentSize(ballSize + space * 2 + countLabel.getWidth(), ballSize + space)
    }

    override fun start() {
        context.day.onChange.add(dayListener)
        updateVisibility()
    }

    private fun activate() {
        // Taps are ignored while the app is busy or the view is in state 2.
        if (view.window.gameController.isBusy() || view.getMode() == 2) {
            return
        }
        if (hideAt != -1L) {
            hideAt = -1L
        }
        // Cancels any pending or visible tooltip before leaving for the football screen.
        tooltip?.dismiss()
        val nativeUiController = view.getNativeUi()
        // FootballScreen is opened only when no other screen is already shown.
        nativeUiController.getScreenController().let { delta ->
            if (delta.getScreen() == null) {
                delta.setScreen(FootballScreen(view))
            }
        }
        Clock.getMainThread().post {
            GameOptions.Football.isSeen = true
        }
    }

    private fun positionTooltip() {
        val stage = view.getUiRoot()
        // The ball pivot is at its centre, so this gives its top-left corner. The point is
        // converted to UI-root coordinates for the tooltip target.
        val g = Vec2(ball.getX() - ball.getWidth() / 2, ball.getY() - ball.getHeight() / 2)
        val global = localToGlobal(g, g)
        val local = stage.globalToLocal(global, global)
        val r = Rect2(local.getValues()[0], local.getValues()[1], ball.getWidth(), ball.getHeight())
        val current = checkNotNull(tooltip)
        current.setTargetRect(r)
    }

    private fun showTooltip() {
        // Disposes the previous tooltip first, so only one tooltip exists at a time.
        tooltip?.dispose()
        val t = Tooltip().also { tooltip = it }
        t.setVerticalEdge(3)
        t.setHorizontalEdge(0)
        t.setText(LocaleManager.translate("Tap the ball to play"))
        t.setHideDelay(5000)
        t.validate()
        val stage = view.getUiRoot()
        t.setFontStyle(view.getRenderer().getUiManager().fontManager.getTooltipStyle())
        stage.addChild(t)
        positionTooltip()
        t.show()
        // addOnce means the close handler runs for this tooltip only and then clears the
        // reference.
        t.onClose.addOnce(tooltipListener)
    }

    // The ball is dimmed while the event runs and shows a day countdown during the last three days before it.
    private fun updateVisibility() {
        // Example: two days before showFrom, startScheduled is 2. The label then shows "2" at full
        // alpha. Inside the window the ball is at 0.6 alpha with no label. Otherwise it is hidden
        // and isReady returns false.
        val date = TimeUtils.getDayStart(context.moment.getLocalTime())
        val endScheduled = TimeUtils.daysBetween(showUntil, date)
        val startScheduled = TimeUtils.daysBetween(showFrom, date)
        val rules = endScheduled >= 0 && startScheduled <= 0
        val showRules = startScheduled in 1..3
        val view = rules || showRules
        if (hintVisible != view) {
            hintVisible = view
            events.dispatch(BadgeEvent(this))
        }
        ball.setVisible(showRules || view)
        if (ball.isVisible) {
            ball.setAlpha(1f)
            if (rules) {
                ball.setAlpha(0.6f)
            }
        }
        countLabel.setVisible(showRules)
        if (showRules) {
            countLabel.setText(startScheduled.toString())
        }
        invalidate()
    }
}

/** The stage the badge's view draws on: its UI manager gives the scale and the fonts. */
private fun YoGlView.getRenderer(): YoStage = stage

/** The root of the view's UI: the HUD screen the tooltip is added to. */
private fun YoGlView.getUiRoot(): LandscapeHudScreen = screen

/** The screen lays itself out again (its validate event): the ball may have moved. */
private fun LandscapeHudScreen.getOnChange(): FunctionSignal = getValidateEvent()

/** The day of the moment: its season model, whose change signal fires when the day changes. */
private val MomentModel.day: SeasonModel
    get() = seasonModel

/** The label's font: the UI's default (medium) style. */
private fun ControlRegistry.getTextStyle(): FontStyle = getDefaultFontStyle()

/** The tooltips' font: the small style, as the tooltip skin gives it. */
private fun ControlRegistry.getTooltipStyle(): FontStyle = smallFontStyle

private fun TextFieldFactory.create(style: FontStyle): TextField = createTextFieldWithDefaultManager(style)

private fun FontStyle.getFontSize(): Int = fontSize

/** The shadow's offset below and right of the text. */
private var TextFormat.distance: Float
    get() = shadowWidth
    set(value) {
        shadowWidth = value
    }

/** The shadow's blur: the width of the soft outline. */
private var TextFormat.blur: Float
    get() = outlineWidth
    set(value) {
        outlineWidth = value
    }

private fun TextField.setDropShadow(value: TextFormat) = setFormat(value)

/** A calendar in the model's local time (fields read in UTC), as the moment's local time is read. */
private fun Clock.createCalendar(): Calendar = CalendarFactory.create()

private fun Calendar.getTimeMillis(): Long = timeInMillis

private fun TapListener.dispose() {
    if (isAttached()) detach()
}

/** The window's game launcher, which runs one game at a time over the landscape. */
private fun ScreenPresenter.getScreenController(): GameLauncher = win.gameController

/** The game running now, null when none. */
private fun GameLauncher.getScreen(): ViewRunner? = game

private fun GameLauncher.setScreen(value: ViewRunner) = startGame(value)

/** How the tooltip closed: 1 its timeout, 2 a touch on it (Tooltip.state). */
private val Tooltip.closeReason: Int
    get() = state

/** Places the tooltip at the target rectangle, in the coordinates of its parent. */
private fun Tooltip.setTargetRect(r: Rect2) = positionAt(r)

/** The side of the target the tooltip shows on: 3 above, 4 below. */
private fun Tooltip.setVerticalEdge(value: Int) = setAlign(value)

/** The tooltip is centred over its target (edge 0), the one horizontal placement it has. */
private fun Tooltip.setHorizontalEdge(value: Int) {
    check(value == 0) { "Tooltip is only centred over its target, edge=$value" }
}

/** The tooltip hides on its own after this many ms. */
private fun Tooltip.setHideDelay(ms: Int) = setTimeout(ms.toLong())

private fun Tooltip.show() = forceShow()

/** Fades the tooltip out; it leaves the stage and reports its close when the fade ends. */
private fun Tooltip.dismiss() = refreshVisibility()
