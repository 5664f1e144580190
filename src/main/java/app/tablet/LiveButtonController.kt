/*
 * Taps on the button stop landscape inertia and go live through the moment controller. Moment
 * changes, updateStyle and onPendingLive all go through updateLiveState, which decides visibility
 * and picks which of two stored offsets animateX slides the container to. The tween is built
 * lazily on the first animateX call. The locale listener is added and removed through main-thread
 * posts, while dispose removes the press and moment listeners directly and stops any tween.
 */
package app.tablet

import runtime.Clock
import debug.DebugFlags
import app.animation.ObjectTweens
import app.button.RsButton
import app.locale.LocaleManager
import app.tween.Property
import app.tween.Tween
import rs.core.event.ObjectEventListener
import rs.lib.mp.ui.LayoutContainer
import device.DeviceInfo
import app.time.Moment
import layout.LayoutOptions
/**
 * Owns the "LIVE" button: its visibility driven by the moment model and the live
 * transition state, the slide tween between its two positions, and the locale-driven
 * text updates. The button lives in [container].
 */
class LiveButtonController(private val screen: LandscapeHudScreen) {
    val container: LayoutContainer
    val button: RsButton = RsButton()

    /**
     * The last computed state; updateLiveState returns early while it is unchanged, so repeated
     * calls with the same result do nothing.
     */
    var isLive = false
        private set
    /**
     * Null until the first animateX, which sets the first x directly.
     */
    private var tween: Property? = null
    /**
     * Set by onPendingLive and cleared by the next visibility change.
     */
    private var pendingLive = false
    private var calledDispose = false
    /**
     * NaN at the start, so the first animateX never matches it, because NaN compares unequal to
     * every float.
     */
    private var xPosition = Float.NaN

    /**
     * In simplified UI, a press on a focusable button also opens the time bar view.
     */
    private val buttonHandler = object : ObjectEventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            val displayController = screen.view.screen.landscapeController
            displayController.stopInertia()
            screen.view.clientData.getMomentController().goLive()
            if (DeviceInfo.isSimplifiedUi() && button.isFocusable()) {
                val controller = screen.timeBarController.getView()
                controller.open()
            }
        }
    }

    private val liveHandler = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateLiveState()
        }
    }

    /**
     * The text update is posted through the screen's thread controller rather than run inside the
     * locale callback.
     */
    private val liveTicker: () -> Unit = {
        screen.threadController.post {
            updateText()
        }
    }

    /**
     * In simplified UI the button is shown for the whole slide and hidden at the end if not live,
     * so it stays visible while sliding out.
     */
    private val tweenListener: Tween.Listener = object : Tween.Listener {
        override fun onAnimationEnd(animation: Tween) {
            if (DeviceInfo.isSimplifiedUi()) {
                button.setVisible(isLive)
            }
            container.scheduleUpdate()
        }

        override fun onAnimationStart(animation: Tween) {
            if (DeviceInfo.isSimplifiedUi()) {
                button.setVisible(true)
            }
            container.scheduleUpdate()
        }

        override fun onAnimationRepeat(animation: Tween) {}
        override fun onAnimationCancel(animation: Tween) {}
    }

    /**
     * liveOffsetX is the x used while live and is set by setOffsetY; liveOffsetY is the x used
     * while not live and is set by setOffsetX.
     */
    private var liveOffsetX = 0
    private var liveOffsetY = 0

    init {
        val clientData = screen.view.clientData
        val dp1 = screen.requireStage().getUiManager().getDpiScale()

        val containerLayout = LayoutOptions()
        containerLayout.setAlign(2)
        containerLayout.setGap(dp1 * 4)
        container = LayoutContainer(containerLayout)

        // In simplified UI the button starts hidden, and the tween start or the pending-live path
        // shows it later.
        if (DeviceInfo.isSimplifiedUi()) {
            button.setVisible(false)
        }
        button.name = "yo-live-button"
        button.setFocusable(false)
        button.initialize()
        button.dataSource = screen.hudReadConflict
        button.onPress.add(buttonHandler)
        button.ensureLabel().setText(LocaleManager.getString("LIVE"))
        container.addChild(button)
        // Every moment change re-evaluates the live state.
        clientData.momentModel.moment.onChange.add(liveHandler)
        val t = Clock.getMainThread()
        t.post {
            showLive()
        }
    }

    private fun showLive() {
        LocaleManager.localeChanged.add(liveTicker)
    }

    private fun hideLive() {
        LocaleManager.localeChanged.remove(liveTicker)
    }

    /**
     * Stores the not-live offset and slides there only while not live; a repeated value does
     * nothing.
     */
    fun setOffsetX(f1: Int) {
        if (liveOffsetY == f1) {
            return
        }
        liveOffsetY = f1
        if (!isLive) {
            animateX(f1.toFloat())
        }
    }

    /**
     * Stores the live offset and slides there only while live; a repeated value does nothing.
     */
    fun setOffsetY(e: Int) {
        if (liveOffsetX == e) {
            return
        }
        liveOffsetX = e
        if (isLive) {
            animateX(e.toFloat())
        }
    }

    /**
     * A repeated target does nothing. The first call creates a 500 ms x tween on the container but
     * sets x at once; later calls retarget the tween, cancelling a running slide before starting
     * again.
     */
    private fun animateX(g1: Float) {
        if (xPosition == g1) return
        xPosition = g1
        val t = tween
        if (t == null) {
            // The first position is applied directly, later ones are animated.
            val tween = ObjectTweens.xTween(container)
            tween.setDuration(500L)
            container.setX(g1)
            tween.addListener(tweenListener)
            this.tween = tween
            return
        }

        t.setTarget(g1)
        if (t.isRunning()) {
            t.cancel()
        }
        t.start()
    }

    private fun updateText() {
        button.ensureLabel().setText(LocaleManager.getString("LIVE"))
        button.scheduleUpdate()
    }

    /**
     * Removing the locale listener is posted to the main thread, whereas the press and moment
     * listeners are removed at once; the tween is stopped only if one was created.
     */
    fun dispose() {
        calledDispose = true
        val t = Clock.getMainThread()
        t.post {
            hideLive()
        }
        button.onPress.remove(buttonHandler)
        screen.view.clientData.momentModel.moment.onChange.remove(liveHandler)
        val t2 = tween
        t2?.stop()
    }

    /**
     * Makes the next visibility change of the button apply at once, without the slide.
     */
    fun onPendingLive() {
        pendingLive = true
        updateLiveState()
    }

    /**
     * Applies the screen's style index (the HUD restyles every controller on a change).
     */
    fun updateStyle() = updateLiveState()

    /**
     * Evaluates visibility of the "LIVE" button and slides the container to the matching position.
     */
    fun updateLiveState() {
        val momentModel = screen.view.clientData.momentModel
        val timeModel = momentModel.moment
        val liveManager = screen.view.clientData.getMomentController()
        // Shown only when the moment is unlocked, no live transition is pending, the style index
        // is not 2 and the debug flag is off; style index 2 hides it whatever the moment state.
        val isNowLive = !timeModel.isLocked() && !liveManager.isLiveTransitionPending && screen.styleIndex != 2 && !DebugFlags.hideLiveButton
        if (this.isLive == isNowLive) return
        this.isLive = isNowLive

        screen.invalidate()

        // A pending request sets visibility directly, skipping focus and the slide, and then
        // clears itself.
        if (pendingLive) {
            button.setVisible(isNowLive)
            pendingLive = false
            return
        }

        if (isNowLive) {
            button.setFocusRequested(true)
            // The slide to the live offset runs only once the button has a parent; hiding always
            // slides to the not-live offset.
            if (button.parent != null)
                animateX(liveOffsetX.toFloat())
        } else {
            button.setFocusRequested(false)
            animateX(liveOffsetY.toFloat())
        }
    }
}
