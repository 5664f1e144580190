/*
 * Runs an on-screen tutorial over the landscape time view: the user swipes time forward, once or
 * twice, then presses the live button, guided by a finger sprite, an arrow and a text label. start
 * builds the sprites and subscribes to drag, time-change, locale and layout events. Drag-end
 * events move the phase from 1 to 2 to 3, and a return to live time in phase 3 completes it as
 * phase 4. A DelayTimer ticking about every 16 ms drives the finger animation and the idle
 * timeout. Every exit goes through stopTutorial, which removes what the current phase added,
 * unsubscribes and emits on dispatcher.
 */
package app.guide

import app.button.AlphaSkin
import app.button.RsButton
import runtime.Clock
import app.locale.LocaleManager
import app.analytics.Logger
import device.DeviceInfo
import app.time.DelayTimer
import app.time.Moment
import app.window.AppWindow
import app.tablet.HudSwipePanel
import rs.lib.mp.pixi.Rect2
import graphics.math.Vec2
import kotlin.math.PI
import kotlin.math.min
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.TextureDisplayObject
import rs.core.event.SimpleEventListener

class TutorialTimeSwipeController(private val window: AppWindow) {
    /**
     * 0 - undefined.
     * 1 - tutorial timed out.
     */
    var exitState = 0
        private set
    /**
     * When true, the finger is drawn in one fixed pose at full alpha and start never starts the
     * timer, so this must be set before start to take effect.
     */
    private var skipAnimation = false
    /**
     * Step of the tutorial: 0 before start and after stop, 1 and 2 for the two swipe steps, 3
     * while waiting for the live button, 4 after completion.
     */
    private var phase = 0
    private var started = false
    private var finished = false
    /**
     * GMT of the displayed moment when the last drag began; it stays 0 until the first drag, and
     * drag ends are ignored until then.
     */
    private var swipeStartTime = 0L
    private var swipeCount = 0
    /**
     * Clock time after which update ends the tutorial with exitState 1; it is pushed forward by
     * resetDeadline.
     */
    private var deadline = 0L
    /**
     * When true, the first qualifying swipe goes straight to the live step instead of asking for a
     * second swipe.
     */
    private var liveEnabled = false
    /**
     * Emits null at the end of every stopTutorial call made after start, including timeout, close
     * and completion.
     */
    val dispatcher = FunctionSignal()

    private fun stopTutorial() {
        // The phase is read before it is reset so that the cleanup below removes only what that
        // phase still has on screen: the arrow in phases 1 and 2, the button highlight in phase 3.
        val phase = phase
        this.phase = 0
        // Before start the sprites and timer are uninitialized lateinit fields, so the cleanup
        // must not run.
        if (!started) {
            return
        }
        timer.stop()
        timer.tickEvent.removeListener(timerListener)
        window.glView.screen.stateChanged.removeListener(layoutListener)
        if (phase == 1 || phase == 2) {
            removeArrow()
        }
        if (phase == 3) {
            resetSkin()
        }
        fingerImage.parent?.removeChild(fingerImage)
        descriptionLabel.parent?.removeChild(descriptionLabel)
        closeButton.onPress.removeListener(closeListener)
        closeButton.parent?.removeChild(closeButton)
        window.landscapeSession.context.moment.onChange.removeListener(timeListener)
        LocaleManager.localeChanged.remove(localeListener)
        dispatcher.emit(null)
    }

    private fun update() {
        val tm = Clock.now()
        // Phase 4 is reached only through completeTutorial, which retunes the timer to 3000 ms, so
        // this branch ends the tutorial on the first tick after that delay.
        if (phase == 4) {
            timer.stop()
            stopTutorial()
            return
        }
        if (phase == 1 || phase == 2 || phase == 3) {
            // Because stopTutorial sets phase to 0, the finger animation below does not run after
            // a timeout.
            if (tm > deadline) {
                exitState = 1
                stopTutorial()
            }
        }
        if (phase == 1 || phase == 2) {
            animateFinger()
        }
    }

    private val timeListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            // Any change of the displayed time counts as activity and restarts the idle deadline.
            resetDeadline()
            if (phase == 3) {
                val moment = window.landscapeSession.context.moment
                if (moment.isLive) {
                    completeTutorial()
                }
            }
        }
    }

    private val localeListener: () -> Unit = { layoutLater() }
    private fun layoutLater() {
        // The label text and layout are rebuilt on the GL thread, which may differ from the thread
        // that reports the locale change.
        window.glThreadController.post {
            updateDescription()
            layout()
        }
    }

    private fun layout() {
        val glView = window.glView
        val screen = glView.screen
        val stage = glView.stage
        val manager = stage.manager
        val scale = manager.densityScale
        val w = stage.width
        val h = stage.height
        var y = 0
        var x = 0
        val portrait = w < h
        // In phase 3 the finger is placed under the live button, 35 * scale in from its left edge
        // and 5 * scale below its bottom, by converting that point from the button's parent
        // coordinates to global and then into the finger's parent coordinates.
        if (phase == 3) {
            val live = screen.liveButtonController.button
            val d = 5f * scale
            fingerImage.isVisible = true
            if (fingerImage.isVisible) {
                live.validate()
                var dy = live.y + live.height
                var p = Vec2(live.x + 35 * scale, dy)
                val parent = live.parent ?: return
                parent.localToGlobal(p, p)
                p = fingerImage.requireParent().globalToLocal(p)
                fingerImage.x = p.values[0]
                fingerImage.y = p.values[1] + d
            }
        }
        descriptionLabel.refresh()
        // The label wraps at the smaller of the screen width less a margin and 300 dp; for
        // example, w = 400 and scale = 2 give min(380, 600) = 380.
        checkNotNull(descriptionLabel.label).setMaxWidth(min(w - 10 * scale, 300 * scale))
        descriptionLabel.scheduleUpdate()
        // The label is refreshed again after the width limit changes, so the width and height read
        // below reflect the new wrapping.
        descriptionLabel.refresh()
        when (phase) {
            1, 2 -> {
                // In the swipe steps the label is centred horizontally and placed under the HUD,
                // or in landscape under the time bar plus 25 * scale on phones and 45 * scale on
                // tablets. For example, in portrait with scale 2, HUD height 100 and a shadow of
                // no height, y = 100 + 0 + 10, then 150 after the 20 * scale offset below.
                x = (w / 2 - descriptionLabel.width / 2).toInt()
                val hud = screen.hud
                val dropHeight = hud.dropShadow.height
                y = (hud.height).toInt()
                if (!portrait) {
                    val timeBar = screen.timeBarController.getView()
                    if (DeviceInfo.isPhone()) {
                        y = (timeBar.y + timeBar.height).toInt()
                        y += (25 * scale).toInt()
                    } else if (DeviceInfo.isTablet()) {
                        y = (timeBar.y + timeBar.height).toInt()
                        y += (45 * scale).toInt()
                    }
                }
                val d = (5 * scale).toInt()
                y += dropHeight.toInt() + d
                if (skipAnimation) {
                    y -= d
                }
            }

            3 -> {
                // In portrait the label sits just below the finger; in landscape it starts at the
                // finger's right edge, level with its top.
                x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale).toInt()
                y = (fingerImage.y + fingerImage.height + 5 * scale).toInt()
                if (!portrait) {
                    x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale + fingerImage.width).toInt()
                    y = fingerImage.y.toInt()
                }
            }
        }
        // In phase 4 the label keeps its last position while it fades out.
        if (phase != 4) {
            y += (20 * scale).toInt()
            descriptionLabel.x = x.toFloat()
            descriptionLabel.y = y.toFloat()
        }
        closeButton.refresh()
        // The close button overlaps the label's top-right corner, sticking out by a quarter of its
        // width to the right and three quarters of its height above.
        closeButton.x = descriptionLabel.x + descriptionLabel.width - closeButton.width / 4
        closeButton.y = descriptionLabel.y - closeButton.height * 3 / 4f
        val d = 5 * scale
        // The arrow is centred below the label with a 5 * scale gap, and update is called so the
        // finger follows the new arrow position at once; that call can also end the tutorial if
        // the deadline has passed.
        y += (descriptionLabel.height + d).toInt()
        if (phase == 1 || phase == 2) {
            arrowMc.y = y.toFloat()
            arrowMc.x = w / 2f
            update()
        }
    }

    private fun animateFinger() {
        val stage = window.glView.stage
        val manager = stage.manager
        val w = stage.width
        val scale = manager.densityScale
        // f is a triangle wave over one second: 1 at 0 ms, 0 at 500 ms and 1 again at 1000 ms, so
        // the arrow alpha pulses between 1 and 0.5.
        val f = Math.abs((Clock.now() % 1000).toFloat() / 1000 - 0.5f) * 2.0f
        var alpha = f * 0.5f + 0.5f
        if (skipAnimation) {
            alpha = 1f
        }
        arrowMc.alpha = alpha
        val dt = Clock.now() - startTime
        if (fingerImage.isVisible) {
            // t is the position in a 4 second cycle: pressed at scale 1.3 until 0.05, easing to
            // 1.0 by 0.1, sliding across the arrow until 0.7, then growing back to 1.3 at the
            // right end. For example, t = 0.4 puts the finger halfway, since (0.4 - 0.1) / 0.6 =
            // 0.5.
            var t = Math.abs(((dt % 4000).toFloat() / 4000))
            // A fixed t of 0.7 falls into the 0.7 to 0.75 branch with s = 1.0, so the still pose
            // is the unscaled finger at the arrow's right end.
            t = if (skipAnimation) 0.7f else t
            var s = 1.0f
            var x1 = arrowMc.x - arrowMc.width / 2 + 20 * scale
            var x2 = arrowMc.x + arrowMc.width / 2 + 20 * scale
            val y1 = arrowMc.y + arrowMc.height / 2
            if (t < 0.05) {
                s = 1.3f
            } else if (t < 0.1) {
                s = (1.3f - (t - 0.05f) / 0.05f * 0.3f)
            } else if (t < 0.7) {
                x1 += ((x2 - x1) * (t - 0.1f) / 0.6f)
            } else if (t < 0.75) {
                s = 1.0f + (t - 0.7f) / 0.05f * 0.3f
                x1 = x2
            } else {
                s = 1.3f
                x1 = x2
            }
            if (LocaleManager.rtlLayout) {
                // In right-to-left layouts the path is mirrored across the stage width, matching
                // the arrow's negative scaleX set in start.
                x1 = w - x1
            }
            fingerImage.x = x1
            fingerImage.y = y1
            fingerImage.scaleX = baseScale * s * scale
            fingerImage.scaleY = baseScale * s * scale
        }
    }

    private fun updateDescription() {
        var string: String
        when (phase) {
            1 -> string = LocaleManager.getString("Swipe the screen to see weather changes over time")
            2 -> string = LocaleManager.getString("And one more time")
            3 -> string = LocaleManager.getString("Press the 'LIVE' button to return to current time")
            else -> string = LocaleManager.getString("Watch weather with pleasure")
        }
        descriptionLabel.text = string
    }

    private val pauseListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            resetDeadline()
            // The finger is hidden while the user drags and shown again on drag end.
            fingerImage.isVisible = false
            val moment = window.landscapeSession.context.moment
            swipeStartTime = moment.getGmt()
        }
    }

    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            resetDeadline()
            if (swipeStartTime == 0L) {
                return
            }
            fingerImage.isVisible = true
            val moment = window.landscapeSession.context.moment
            val tm = moment.currentGmt
            // dh is whole hours by integer division: a swipe of 90 minutes gives 5,400,000 ms and
            // dh = 1, so it does not count. A swipe back in time gives a negative dh and is
            // ignored too.
            val dt = tm - swipeStartTime
            val dh = dt / 3600000L
            // The swipe must move the time by at least two hours to count
            if (dh < 2f) {
                return
            }
            // The step after the last required swipe needs the time to be away from live, so that
            // pressing the live button changes it; if it is already live, the case is reported and
            // the tutorial ends.
            if (swipeCount >= 1 || isLiveEnabled) {
                if (!moment.isLive) {
                    removeArrow()
                    startLiveStep()
                    return
                }
                Logger.reportException(IllegalStateException("TutorialTimeSwipeController, live step missing"))
                stopTutorial()
                return
            }
            // Here swipeCount is always 0, so the first qualifying swipe moves to phase 2 with new
            // text and layout.
            if (swipeCount == 0) {
                phase = 2
                resetDeadline()
                updateDescription()
                layout()
            }
            swipeCount++
        }
    }

    val isLiveEnabled: Boolean
        get() = liveEnabled

    private val layoutListener = object : SimpleEventListener {
        override fun onEvent() {
            layout()
        }
    }

    private val closeListener = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            // Closing marks the tutorial finished, so isFinished reports true while exitState
            // stays 0.
            finished = true
            stopTutorial()
        }
    }

    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            update()
        }
    }

    /**
     * This and the other lateinit display fields are assigned only in start, and stopTutorial
     * returns before touching them until start has run.
     */
    private lateinit var fingerImage: TextureDisplayObject

    private lateinit var arrowMc: TextureDisplayObject

    private lateinit var descriptionLabel: RsButton

    private lateinit var closeButton: RsButton

    private var baseScale = 0f

    private lateinit var timer: DelayTimer
    /**
     * Clock time at start, used as the origin of the finger's 4 second cycle.
     */
    private var startTime = 0L

    fun isFinished() = finished

    fun setFinished(value: Boolean) {
        finished = value
    }

    fun setSkipAnimation(value: Boolean) {
        skipAnimation = value
    }

    fun setLiveEnabled(value: Boolean) {
        liveEnabled = value
    }

    fun start() {
        // A second call is only reported; it still goes on, and the phase check below stops it
        // when the tutorial is running.
        if (started) {
            Logger.reportException(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        }
        started = true
        if (phase != 0) {
            severe("TutorialTimeSwipeController is running")
            return
        }
        val glView = window.glView
        val screen = glView.screen
        val manager = glView.stage.manager
        val scale = manager.densityScale
        baseScale = UiScale.scale

        val pixiStage = checkNotNull(window.pixiStage)
        fingerImage = pixiStage.getSprite("finger")
        // The finger is pivoted near its fingertip and rotated by PI / 6, which is 30 degrees, for
        // the swipe steps; startLiveStep later clears the rotation.
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 7f
        fingerImage.rotation = PI.toFloat() / 6
        fingerImage.scaleX = baseScale * scale
        fingerImage.scaleY = baseScale * scale
        screen.addChild(fingerImage)
        arrowMc = pixiStage.getSprite("swipe_arrow")
        // The arrow is pivoted at its horizontal centre so that layout can place it by its
        // midpoint at w / 2.
        arrowMc.pivotX = arrowMc.width / 2
        arrowMc.scaleX = baseScale * scale
        if (LocaleManager.rtlLayout) arrowMc.scaleX = -(baseScale * scale)
        arrowMc.scaleY = baseScale * scale
        screen.addChild(arrowMc)
        descriptionLabel = RsButton().also {
            it.alphaName = "alpha"
            it.colorName = "color"
            it.isInteractive = false
            val layout = manager.requireLayout
            it.fontStyle = layout.getDefaultFontStyle()
            it.dataSource = screen.hudReadConflict
        }
        screen.addChild(descriptionLabel)
        closeButton = RsButton().also {
            it.name = "close-button"
            it.initialize()
            it.contentHeight = 50 * scale
            it.contentWidth = 50 * scale
        }
        screen.addChild(closeButton)
        closeButton.onPress.addListener(closeListener)
        screen.stateChanged.addListener(layoutListener)
        phase = 1
        resetDeadline()
        swipeCount = 0
        updateDescription()
        descriptionLabel.alpha = 0f
        descriptionLabel.animateAlpha(1f)
        val touchController = screen.landscapeNest.controller
        touchController.dragStart.addListener(pauseListener)
        touchController.dragEnd.addListener(tickListener)
        window.landscapeSession.context.moment.onChange.addListener(timeListener)
        LocaleManager.localeChanged.add(localeListener)
        layout()
        startTime = Clock.now()
        // 1000 / 60 is integer division, so the timer delay is 16 ms.
        timer = DelayTimer(1000L / 60)
        timer.tickEvent.addListener(timerListener)
        update()
        // Without the timer, update runs only from this call and from layout, so the still pose is
        // drawn and the idle timeout is checked only then.
        if (!skipAnimation) {
            timer.start()
        }
    }

    fun stop() {
        stopTutorial()
    }

    private fun startLiveStep() {
        val glView = window.glView
        val screen = glView.screen
        val stage = glView.stage
        val manager = stage.manager
        val scale = manager.densityScale
        phase = 3
        resetDeadline()
        // The finger is unrotated and its scale reset, since animateFinger may have left it at 1.3
        // times.
        fingerImage.rotation = 0.0f
        fingerImage.scaleX = baseScale * scale
        fingerImage.scaleY = baseScale * scale

        val liveButtonView = screen.liveButtonController.button
        val skin = liveButtonView.upSkin as AlphaSkin
        // The highlight stays on the live button until resetSkin or completeTutorial stops it.
        skin.startHighlight()

        updateDescription()
        layout()
    }

    private fun removeArrow() {
        val screen = window.glView.screen
        val touchController = screen.landscapeNest.controller
        // Removing the drag listeners ends swipe counting, so later drags cannot move the phase
        // again.
        touchController.dragStart.removeListener(pauseListener)
        touchController.dragEnd.removeListener(tickListener)
        arrowMc.requireParent().removeChild(arrowMc)
    }

    private fun resetSkin() {
        val screen = window.glView.screen
        val skin =
            screen.liveButtonController.button.upSkin as AlphaSkin
        skin.stopHighlight()
    }

    private fun completeTutorial() {
        val screen = window.glView.screen
        val sn =
            screen.liveButtonController.button.upSkin as AlphaSkin
        sn.stopHighlight()
        fingerImage.requireParent().removeChild(fingerImage)
        finished = true
        // Phase 4 together with the 3000 ms timer delay below makes the next update call stop the
        // tutorial, after the label has faded over 1000 ms.
        phase = 4

        screen.showMessage(LocaleManager.getString("Watch weather with pleasure"))
        descriptionLabel.animateAlpha(0f)
        descriptionLabel.setAnimationDuration(1000L)
        layout()
        timer.stop()
        timer.setDelay(3000L)
        timer.start()
    }

    // The tutorial ends when the user stays idle past this moment
    private fun resetDeadline() {
        // Each drag start, drag end, time change and phase change calls this, so any of them
        // restarts the 10000 ms, or ten second, window that update checks.
        deadline = Clock.now() + 10000
    }

    companion object
}

/**
 * The shade along the HUD panel's lower edge that the tutorial's label keeps clear of. The panel
 * of this tree draws no shade (the UI atlas has no shadow region for it), so it is a strip of no
 * height at the panel's foot: a placeholder until the panel has one.
 */
private val HudSwipePanel.dropShadow: Rect2
    get() = Rect2(0f, height, width, 0f)
