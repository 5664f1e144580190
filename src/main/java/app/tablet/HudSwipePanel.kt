/*
 * Lets the HUD be swiped between two cells of a ScrollController whose position becomes the
 * panel's y. Each position change moves the panel and sets the screen's panel alpha from a 0 to 1
 * progress value. A scroll event starts the screen's inspector transition, and the end of a motion
 * updates interactivity, right-scroll permission and the HUD visibility option. The controller
 * only receives input between setSwipeEnabled(true) and setSwipeEnabled(false) or disposal, which
 * also unsubscribes all three listeners.
 */
package app.tablet

import app.button.ScrollEvent
import app.button.RsControl
import app.button.ScrollController
import runtime.Clock
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import yo.core.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class HudSwipePanel(screen: LandscapeHudScreen) : RsControl() {
    var swipeDone = FunctionSignal()
    var hudToggled = FunctionSignal()
    private val screen = screen
    private var hiding = false
    private var hudOffset = 0f
    private var swipeEnabled = false
    private val swipeListener = object : ObjectEventListener<Any?> {
        fun onSwipeEvent(e: ScrollEvent) {
            swiping = true
            val panelProgress = progressOf(y)
            // From cell 0 a normal swipe heads to the inspector and a reversed one does not; from
            // cell 1 it is the other way round.
            val swipeToInspector = if (e.isReversed()) !isAtStart() else isAtStart()
            screen.beginInspectorTransition(panelProgress, swipeToInspector)
            swipeDone.emit(null)
        }

        override fun onEvent(o: Any?) {
            onSwipeEvent(o as ScrollEvent)
        }
    }

    private val visibilityListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            screen.updateInteractivity(hudOffset)
            // Cell 0 is the open position, as in setOpen, so only there is right scrolling
            // allowed.
            val rightScrollAllowed = swipeController.cellIndex == 0
            swipeController.rightScrollAllowed = rightScrollAllowed
            Clock.utility.remove { setHudVisible(this@HudSwipePanel, rightScrollAllowed) }
            swiping = false
            hudToggled.emit(null)
        }
    }

    private val positionListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            val position = swipeController.position
            applyOffset(position)
        }
    }
    lateinit var swipeController: ScrollController
        private set
    private var swiping = false


    // 1 when the panel is fully in place, 0 once it is moved up by a whole cell
    private fun progressOf(y: Float) = 1 - min(1f, max(0f, -y / swipeController.cellSize))

    /**
     * Two cells at one cell per page give exactly two resting positions; 400 is the swipe range
     * until setSwipeRange changes it.
     */
    init {
        setInteractive(true)
        swipeController = ScrollController()
        swipeController.setDirection(1)
        swipeController.scrollEvent.addListenerNow(swipeListener)
        swipeController.positionChanged.addListenerNow(positionListener)
        swipeController.motionEndEvent.addListenerNow(visibilityListener)
        swipeController.cellsPerPage = 1
        swipeController.setCellCount(2)
        swipeController.cellSize = 400f
        swipeController.setEdgeOffset(0f)

        swipeController.setElasticity(0f)
        swipeController.setFlingTimeout(200)

        swipeController.setDragEnabled(false)

    }

    /**
     * Does nothing for a disposed panel or when the option already has this value. Showing records
     * a swipe down; hiding records a swipe up and, in view mode 1 before the down-swipe tutorial
     * is complete, starts that tutorial.
     */
    private fun setHudVisible(panel: HudSwipePanel, value: Boolean) {
        if (panel.isDisposed) return
        val hud = UiOptions.hud
        if (hud.isVisible == value) return
        hud.isVisible = value
        if (value) {
            GeneralOptions.isWasHudSwipedDown = true
            return
        }
        GeneralOptions.isWasHudSwipedUp = true
        if (panel.screen.view.getMode() == 1 && !GeneralOptions.isTutorialSwipeDownComplete) {
            val tutorialScreen = panel.screen.view.window.tutorialHudSwipeController
            // The options are written here on the main thread; the tutorial builds its views on the GL thread.
            panel.screen.threadController.post { tutorialScreen.start() }
        }
    }

    /**
     * Does nothing while the panel has no stage. y is floored to whole pixels; with cellSize 400,
     * y = -100 gives progress 1 - 0.25 = 0.75, and any y above 0 still gives 1.
     */
    private fun applyOffset(y: Float) {
        val stage = stage
        if (stage != null) {
            super.setY(floor(y.toDouble()).toFloat())
            val progress = progressOf(y)
            hudOffset = progress
            screen.setPanelsAlpha(progress)
        }
    }

    /**
     * Removes the three listeners added in init, then detaches the controller only if swiping was
     * enabled.
     */
    override fun doDispose() {
        swipeController.scrollEvent.unsubscribe(swipeListener)
        swipeController.positionChanged.unsubscribe(positionListener)
        swipeController.motionEndEvent.unsubscribe(visibilityListener)
        setSwipeEnabled(false)
        super.doDispose()
    }


    fun getSwipeRange(): Float {
        return swipeController.cellSize
    }

    fun isAtStart(): Boolean {
        return swipeController.cellIndex == 0
    }

    fun isSwiping(): Boolean {
        return swiping
    }

    /**
     * Only points with local y below the swipe range count as hits.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        return super.hitTest(x, y) && y < getSwipeRange()
    }

    fun resetScroll() {
        swipeController.scrollToPage(0)
    }

    /**
     * Open maps to cell 0 and closed to cell 1, with right scrolling allowed only when open.
     */
    fun setOpen(open: Boolean) {
        swipeController.cellIndex = if (open) 0 else 1
        swipeController.rightScrollAllowed = open
    }

    /**
     * While a previous call's motion is still running, further calls return early. A deferred
     * listener clears the flag and applies the final visibility when the motion ends. Showing
     * makes the panel visible first and scrolls back to the current cell; hiding scrolls to -340
     * times the stage scale.
     */
    fun animateVisible(b: Boolean) {
        val scale = requireStage().manager.scale
        if (hiding) return
        hiding = true
        swipeController.motionEndEvent.addListenerDeferred(object : ObjectEventListener<Any?> {
            override fun onEvent(o: Any?) {
                hiding = false
                setVisible(b)
            }
        })
        if (b) {
            isVisible = true
            swipeController.scrollToPage(swipeController.cellIndex)
        } else {
            swipeController.scrollTo(-340 * scale)
        }
    }

    /**
     * An unchanged range is a no-op; otherwise the controller snaps to its current cell so the
     * position matches the new cell size.
     */
    fun setSwipeRange(range: Float) {
        if (swipeController.cellSize == range) return
        swipeController.cellSize = range
        swipeController.snapToCurrentCell()
    }

    /**
     * Only a real change attaches or detaches the controller, so repeated calls do nothing.
     */
    fun setSwipeEnabled(value: Boolean) {
        if (swipeEnabled == value) return
        swipeEnabled = value
        if (value) {
            swipeController.attachTo(this)
        } else {
            swipeController.detach()
        }
    }
}
