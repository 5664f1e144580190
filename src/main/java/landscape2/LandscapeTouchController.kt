/*
 * Routes the render stage's raw pointer actions, scroll events and scale events into handlers that
 * share mutable touch state: the tracked pointer, the down and current points, and the drag and
 * vertical-scroll flags. Horizontal movement becomes a time offset on the moment controller,
 * applied both during the drag and afterwards through the fling scroller's inertia callbacks.
 * Scroll and scale gestures pan and zoom the landscape view, and scrollActive and stickyScroll
 * together drive setRunning, which restarts a ten-second idle timer that ends transform mode.
 * initListeners must run before any event handler or dispose, because the fling scroller and
 * detouch timer are lateinit.
 */
package landscape2

import android.view.ViewConfiguration
import app.locale.LocaleManager
import device.DeviceInfo
import graphics.math.Vec2
import app.analytics.Logger
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.formatStackTrace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.ui.FlingScroller
import runtime.Clock
import debug.DebugFlags
import app.time.DelayTimer
import app.time.TimeUtils
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * Controls touch interaction for the landscape view.
 *
 * Horizontal drag scrolls the time, continued by an inertial fling, vertical drag is reported
 * through signals, a second tap while the detouch timer runs returns to live time, and scroll and
 * scale gestures pan and zoom the landscape view.
 *
 * @param nest the [ScreenController] that owns the view.
 */
class LandscapeTouchController(private val nest: ScreenController) {

    /**
     * Checked first by the motion, scroll and scale listeners and by markPending, so events that
     * arrive after dispose are dropped.
     */
    private var disposed = false

    /**
     * Set on touch down when the hit target lies outside nest; move, up, pointer change,
     * horizontal delta and live-time requests all return early while it is set.
     */
    private var ignoreTouch = false

    /**
     * Pointer id whose moves are followed; onPointerChanged hands it to the remaining pointer when
     * this one lifts.
     */
    private var activePointerId = 0

    /** True while a finger is on the screen. */
    private var touchActive = false

    /** True once horizontal dragging has been engaged for this touch. */
    private var dragging = false

    /** True once vertical scroll has been engaged for this touch. */
    private var verticalScroll = false

    /** The last pointer position observed. */
    private var currentPoint: Vec2? = null

    /** Set when the touch started while the detouch timer was still running. */
    private var detouchActive = false

    /**
     * Emitted from handleDrag when horizontal dragging first engages for a touch.
     */
    val dragStart = FunctionSignal()
    /**
     * Emitted on release after a drag and from resetDragState.
     */
    val dragEnd = FunctionSignal()
    /**
     * Emitted from handleDrag when vertical scroll first engages for a touch.
     */
    val horizontalDragStart = FunctionSignal()
    /**
     * Emitted with the InputEvent on every single-finger move while vertical scroll is engaged.
     */
    val verticalDrag = FunctionSignal()
    val verticalDragEnd = FunctionSignal()
    /**
     * Emitted at the end of each setRunning call that changes the running state.
     */
    val scrollStateChanged = FunctionSignal()

    /**
     * Fired when the transform-active state changes.
     */
    val transformChanged = FunctionSignal()

    /**
     * Fired when the detouch timer elapses while no touch is active.
     */
    val detouchEvent = FunctionSignal()

    /**
     * Fired before live time is requested. If a listener consumes the event, live time
     * is not requested.
     */
    val goLiveRequested = FunctionSignal()

    private lateinit var inertiaScrollHelper: FlingScroller
    /**
     * Start of the current touch inside nest, or null. During a drag its x is advanced to each new
     * x, so each move applies only the increment since the previous move.
     */
    private var downPoint: Vec2? = null
    private var hitTarget: DisplayObject? = null
    /**
     * One-shot timer that lasts the platform double-tap timeout and is restarted on every touch
     * down; a second down while it runs marks a double tap.
     */
    private lateinit var detouchTimer: DelayTimer
    /**
     * When set, the next detouch tick is swallowed and the flag cleared, so a touch that followed
     * a drag or double tap does not produce a detouch.
     */
    private var timerExpired = false
    /**
     * Engaged by scroll events or by a pan inside handleDrag; it keeps running true together with
     * stickyScroll.
     */
    private var scrollActive = false
    /**
     * Set while a scale gesture reports a single pointer.
     */
    private var stickyScroll = false
    private var transformActive = false
    /**
     * User transform captured when transform mode starts; restoreTransform animates back to it.
     */
    private var savedTransform: LandscapeTransform? = null
    /**
     * Created lazily by the first setRunning call that changes the state.
     */
    private var idleTimer: DelayTimer? = null
    private var pendingDetach = false
    private var running = false
    private var panLocked = false
    private var initialized = true
    private var singleFinger = false
    private val onMotionListener = object : ObjectEventListener<InputEvent> {
        override fun onEvent(value: InputEvent) {
            if (disposed) return
            if (value.consumed) return
            // If getType2 throws, the event is logged and reported and id becomes -1, which
            // matches no branch, so the event is ignored.
            val id = try { value.getType2() } catch (e2: IllegalArgumentException) { Logger.putString("e", value.toString()); Logger.reportException(e2); -1 }
            // Action codes: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up.
            when (id) {
                0 -> {
                    onTouchDown(value)
                }

                1 -> {
                    onTouchUp(value)
                }

                2 -> {
                    onTouchMove(value)
                }

                // A cancelled gesture clears all touch state without starting a fling or a
                // live-time request.
                3 -> {
                    resetTouch()
                }

                // onTouchIdle is empty, so a further pointer going down changes no state here.
                5 -> {
                    onTouchIdle(value)
                }

                6 -> {
                    onPointerChanged(value)
                }
            }
        }
    }

    /**
     * Each inertia step from the fling scroller goes through the same time-shift path as a direct
     * drag.
     */
    private val inertiaListener = object : ObjectEventListener<FlingScroller.FlingInertia> {
        override fun onEvent(value: FlingScroller.FlingInertia) {
            applyHorizontalDelta(value.speed)
        }
    }

    private val moveListener = object : ObjectEventListener<ScrollEvent> {
        override fun onEvent(value: ScrollEvent) {
            // Only scroll events whose source targets the stage are handled.
            if (value.getSourceEvent().relatedTarget != getStage()) return
            if (disposed) return
            val pointerCount = value.getPointerCount()

            // A two-pointer scroll ends scrollActive, which may clear running through
            // updateScrollState.
            if (pointerCount == 2) {
                setScrollActive(false)
                return
            }

            val buttons = value.getMotionEvent().getButton()
            // Scroll engages when more than one button is reported, or when pan lock or transform
            // mode is on; once engaged it stays until release or a two-pointer scroll.
            if ((buttons > 1 || isPanLocked() || isTransformActive()) && !scrollActive) {
                setScrollActive(true)
            }
            if (!scrollActive) return
            // An engaged drag or vertical scroll takes precedence over panning.
            if (isVerticalScroll() || dragging) return
            // Ends the pending touch so it cannot later become a time drag.
            if (getDownPoint() != null) resetDragState()
            // Scroll deltas are negated so the content follows the gesture.
            panLandscape(-value.getScrollX(), -value.getScrollY())
        }
    }

    private val zoomListener = object : ObjectEventListener<ScaleChangeEvent> {
        override fun onEvent(value: ScaleChangeEvent) {
            if (disposed) return
            if (value.getSourceEvent().relatedTarget != getStage()) return

            when (value.getPointerCount()) {
                // One pointer holds running on through stickyScroll; two pointers release it.
                1 -> {
                    setInputBlocked(true)
                }

                2 -> {
                    setInputBlocked(false)
                }
            }
            if (isVerticalScroll() || dragging) return
            if (getDownPoint() != null) resetDragState()
            // The focus Y value is used as a scale factor and clamped, so each event zooms by at
            // most 10 percent. For example, 1.3 becomes 1.1.
            val scale = value.getFocusY().clampScale()
            zoomLandscape(scale, value.getFocusX(), getStage().getHeight())
        }
    }

    private val detouchListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            // Swallows exactly one tick after a touch marked it.
            if (timerExpired) {
                timerExpired = false
                return
            }
            // A detouch is dispatched only once the finger has lifted.
            if (touchActive) return
            dispatchDetouch()
        }
    }

    private val idleListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            // Fires 10 seconds after the last running-state change and ends transform mode.
            setTransformActive(false)
        }
    }

    // ---------------------------------------------------------------
    // Public API.
    // ---------------------------------------------------------------

    fun isRunning(): Boolean = running

    fun isTransformActive(): Boolean = transformActive

    fun setPanLocked(value: Boolean) {
        panLocked = value
    }

    /**
     * Must be called once before any event arrives, because it creates the lateinit fling scroller
     * and detouch timer.
     */
    fun initListeners() {
        inertiaScrollHelper = FlingScroller()
        inertiaScrollHelper.changed.addListenerNow(inertiaListener)

        detouchTimer = DelayTimer(ViewConfiguration.getDoubleTapTimeout().toLong(), 1)
        detouchTimer.tickEvent.addListenerNow(detouchListener)

        getStage().onMotion.addListenerNow(onMotionListener)
        getStage().glEvents.addListenerNow(moveListener)
        getStage().glContextEvents.addListenerNow(zoomListener)

        // Deferred to the main thread; markPending does nothing if dispose has run first.
        Clock.getMainThread().post {
            markPending()
        }
    }

    /** Tear down all listeners and timers. */
    fun dispose() {
        // Set first so listener callbacks still in flight return early.
        disposed = true

        inertiaScrollHelper.changed.unsubscribe(inertiaListener)
        inertiaScrollHelper.start()
        getStage().glEvents.unsubscribe(moveListener)
        getStage().glContextEvents.unsubscribe(zoomListener)
        getStage().onMotion.unsubscribe(onMotionListener)
        detouchTimer.stop()
        // The idle timer is detached and dropped, and running timers are stopped.
        idleTimer?.let {
            it.tickEvent.unsubscribe(idleListener)
            if (it.isRunning()) it.stop()
            idleTimer = null
        }
        Clock.getMainThread().post {
            noop()
        }
    }

    /** Stops the idle timer and clears the transform-active state. */
    fun cancelIdle() {
        idleTimer?.stop()
        setTransformActive(false)
    }

    // ---------------------------------------------------------------
    // Touch event handling and timer-based detouch.
    // ---------------------------------------------------------------

    private fun resetTouch() {
        // Emits the end signals only if a touch inside nest was recorded.
        if (downPoint != null) {
            resetDragState()
        }
        downPoint = null
        touchActive = false
        verticalScroll = false
        dragging = false
        // A touch that began outside the nest view never fed the fling scroller, so there is no
        // touch to cancel.
        if (ignoreTouch) return
        // The fling scroller is cancelled only for touches it was fed.
        inertiaScrollHelper.onTouchCancel()
    }

    private fun Float.clampScale(): Float {
        val minScale = 0.9f
        val maxScale = 1.1f
        // Example: 0.5 returns 0.9, 1.05 returns 1.05, and 2.0 returns 1.1.
        return if (this < minScale) minScale else if (this > maxScale) maxScale else this
    }

    private fun onTouchDown(e: InputEvent) {
        touchActive = true
        ignoreTouch = false
        val type = e.getType2()
        val x = e.getAxisX(type)
        val y = e.getAxisY(type)
        // The pointer at index 0 becomes the tracked pointer.
        val p = e.mapToIndex(0)
        activePointerId = p
        currentPoint = Vec2(x, y)
        downPoint = currentPoint
        // Any running fling stops, so a new touch freezes the time.
        inertiaScrollHelper.stop()

        // If the previous touch was a double tap, a drag or a vertical scroll, this down cannot be
        // a second tap: the next timer tick is swallowed. Otherwise the touch is a second tap when
        // the timer from the previous down is still running. For example, tap, lift, then tap
        // again within the timeout gives detouchActive true, and the release requests live time.
        if (detouchActive || dragging || verticalScroll) {
            timerExpired = true
            detouchActive = false
        } else {
            detouchActive = detouchTimer.isRunning()
        }
        inertiaScrollHelper.onTouchDown(e)
        if (detouchActive) stopInertia()
        // The timer restarts on every down, so the next down is measured from this one.
        detouchTimer.cancel()
        detouchTimer.start()

        val hitTarget = getStage().getHitTester().hitTest(x, y)
        this.hitTarget = hitTarget
        // A null hit target counts as inside nest; only targets outside it cause the touch to be
        // ignored.
        if (hitTarget != null && !DisplayUtil.isAncestorOf(nest, hitTarget)) {
            downPoint = null
            ignoreTouch = true
        } else {
            // A fresh Vec2, so the in-place edits to downPoint's coordinates in handleDrag leave
            // currentPoint unchanged.
            downPoint = Vec2(x, y)
        }
    }

    private fun onTouchMove(e: InputEvent) {
        if (ignoreTouch) return
        // A second tap never drags.
        if (detouchActive) return

        // The index of the tracked pointer, or -1 when it is not in this event.
        val index = e.mapIndex(activePointerId)
        if (index == -1) return

        val pointerCount = e.getButton()
        // An index beyond the reported count is reported to the logger and the move is dropped.
        if (index >= pointerCount) {
            Logger.setIntKey("index", index)
            Logger.setIntKey("pointerCount", pointerCount)
            Logger.setIntKey("activePointerId", activePointerId)
            Logger.reportException(IllegalStateException("unexpected pointer index"))

            return
        }
        val x: Float
        val y: Float
        try {
            x = e.getAxisX(index)
            y = e.getAxisY(index)
        } catch (e2: Exception) {
            // Debug builds rethrow with context; other builds drop the move.
            if (DebugFlags.debug) {
                throw RuntimeException("""
    2, unexpected pointer index, index=$index, pointerCount=$pointerCount, e2...
    ${formatStackTrace(e2)}
    """.trimIndent())
            }
            return
        }
        // Dragging runs only when one pointer is down and the pointer at index 0 has id 0.
        singleFinger = pointerCount == 1 && e.mapToIndex(0) == 0
        if (singleFinger) handleDrag(e, x, y)

        // Updated after handleDrag, so a pan inside handleDrag measures its step from the previous
        // position.
        currentPoint = Vec2(x, y)
    }

    private fun onTouchIdle(e: InputEvent) {
    }

    private fun onPointerChanged(e: InputEvent) {
        if (ignoreTouch) return
        val actionIndex = e.getPointerCount2()
        val downPoint = this.downPoint ?: return
        val pointerId = e.mapToIndex(actionIndex)

        if (activePointerId != pointerId || e.getButton() == 0) return

        // Picks the other of the first two pointers. If index 0 lifts, tracking moves to index 1,
        // and downPoint jumps to that pointer's position so the next drag delta does not leap.
        val newIndex = if (actionIndex == 0) 1 else 0
        val newX = e.getAxisX(newIndex)
        downPoint.coords[0] = newX
        val newY = e.getAxisY(newIndex)
        downPoint.coords[1] = newY

        activePointerId = e.mapToIndex(newIndex)
    }

    private fun onTouchUp(e: InputEvent) {
        if (ignoreTouch) return

        // The fling scroller is always told of the release, even when no drag happened.
        inertiaScrollHelper.onTouchUp()
        // Consuming the up event marks it handled for other listeners when a scroll or scale
        // gesture was active.
        if (scrollActive) {
            e.consumed = true
            setScrollActive(false)
        }
        touchActive = false
        if (stickyScroll) {
            e.consumed = true
        }
        downPoint = null
        val wasDragging = dragging
        if (wasDragging) {
            // Releasing a drag starts the fling, which keeps scrolling time through
            // inertiaListener.
            inertiaScrollHelper.startFling()
            dragging = false
        }
        val wasVerticalScroll = verticalScroll
        if (wasVerticalScroll) {
            verticalScroll = false
        }
        // A second tap released while the timer still runs goes to live time.
        if (detouchActive) {
            if (detouchTimer.isRunning()) {
                detouchTimer.stop()
                requestLiveTime()
            }
            detouchActive = false
        }
        downPoint = null
        // Signals are emitted after the state is cleared, so listeners see the touch as ended.
        if (wasDragging) {
            dragEnd.emit(null)
        }
        if (wasVerticalScroll) {
            verticalScroll = false
            verticalDragEnd.emit(null)
        }
    }

    private fun applyHorizontalDelta(scrollX: Float) {
        if (ignoreTouch) return
        // Right-to-left layouts reverse the direction of the time shift.
        val dx = if (LocaleManager.rtlLayout) -scrollX else scrollX
        applyTimeDelta(dx)
        getStage().renderer.setRenderRequested(true)
    }

    private fun applyTimeDelta(dxPx: Float) {
        val controller = nest.context.getMomentController()
        val moment = controller.moment
        // One scroll unit moves the time by five hours.
        val dms = (dxPx / DeviceInfo.screenWidth * (3600000L * 5f).toLong()).toLong()
        var localMs = moment.localMs
        localMs += dms
        val localNowMs = TimeUtils.getTimeWithOffset(moment.getTimeZone())
        // More than two hours ahead of the local now.
        if (localMs - localNowMs > 7200000L) {
            Clock.getMainThread().post {
                val now = TimeUtils.getCurrentTime()
                // Recorded at most once a day.
                if (now - GeneralOptions.screenSwipeLastUseTimestamp > 86400000L) {
                    GeneralOptions.screenSwipeLastUseTimestamp = now
                }
            }
        }
        // The new time is applied even when it runs far ahead of the local now.
        controller.setInstantLocalTimeMs(localMs)
    }

    fun stopInertia() {
        inertiaScrollHelper.stop()
    }

    private fun requestLiveTime() {
        if (ignoreTouch) return
        val permission = Event()
        // Listeners can veto live time by consuming the event.
        goLiveRequested.emit(permission)
        if (permission.consumed) return
        nest.context.getMomentController().goLive()
    }

    private fun noop() {}

    private fun handleDrag(e: InputEvent, x: Float, y: Float) {
        // Signals are collected here and emitted at the end, after the state has been updated.
        var dragStartFires = false
        var verticalDragFires = false
        val downPoint = downPoint
        if (downPoint != null) {
            val dx = x - downPoint.coords[0]
            val dy = y - downPoint.coords[1]
            // With pan lock or transform mode on and a gesture already engaged, the finger pans
            // the view by the step since currentPoint instead of changing time.
            if ((panLocked || transformActive) && isMoving()) {
                setScrollActive(true)
                val pp = requireNotNull(currentPoint)
                panLandscape(x - pp.coords[0], y - pp.coords[1])
                return
            }
            // Horizontal drag engages when the event reports isHandled; vertical scroll engages
            // when the finger has moved down from the start by more than the touch slop. Both can
            // engage on the same move.
            if (!panLocked && !dragging && !verticalScroll) {
                if (!dragging) {
                    dragging = e.isHandled()
                    if (dragging) dragStartFires = true
                }
                val isVertical = dy > DeviceInfo.getTouchSlop()
                if (isVertical && !verticalScroll) {
                    verticalScroll = true
                    verticalDragFires = true
                }

                if (dragging || verticalScroll) {
                    // Once either gesture engages, the detouch timer stops, so the touch no longer
                    // counts as a tap.
                    detouchTimer.stop()
                }
            }

            // In transform mode time is never dragged.
            if (transformActive) return

            if (dragging) {
                // Only x advances. Example: a down at x=100 and a move to 110 give dx 10, and a
                // later move to 115 gives dx 5, while dy keeps measuring from the original start.
                downPoint.coords[0] = x
                applyHorizontalDelta(dx)
                inertiaScrollHelper.onTouchMove(e)
            }
        }
        if (downPoint == null) return
        if (dragStartFires) dragStart.emit(null)
        if (verticalDragFires) horizontalDragStart.emit(null)
        if (verticalScroll) verticalDrag.emit(e)
    }

    private fun dispatchDetouch() {
        val permission = Event()
        detouchEvent.emit(permission)
    }

    private fun isMoving(): Boolean = dragging || verticalScroll

    /**
     * Ends the touch and emits end signals; called when a scroll or scale gesture takes over a
     * pending touch.
     */
    private fun resetDragState() {
        downPoint = null
        touchActive = false
        dragEnd.emit(null)
        if (verticalScroll) {
            verticalScroll = false
            verticalDragEnd.emit(null)
        }
        if (dragging) {
            dragging = false
            dragEnd.emit(null)
        }
    }

    /**
     * requireNotNull throws if nest has no landscape, and nothing happens until the view has a
     * default transform.
     */
    private fun panLandscape(dx: Float, dy: Float) {
        val landscape: Landscape = requireNotNull(nest.landscape)
        val transformView = landscape.requireView()
        if (transformView.defaultTransform == null) return
        transformView.panBy(dx, dy)
    }

    /**
     * The factor multiplies the current scale, so repeated events compound.
     */
    private fun zoomLandscape(scale: Float, dx: Float, dy: Float) {
        val landscape: Landscape = requireNotNull(nest.landscape)
        val transformView = landscape.requireView()
        if (transformView.defaultTransform == null) return
        transformView.zoomAt(transformView.getScale3() * scale, dx, dy)
    }

    fun setRunning(value: Boolean) {
        // Only an actual change proceeds. Each change restarts the 10-second idle timer and turns
        // transform mode on.
        if (running == value) return
        running = value
        var idleTimer = idleTimer
        if (idleTimer == null) {
            idleTimer = DelayTimer(10000, 1)
            idleTimer.tickEvent.addListenerNow(idleListener)
            this.idleTimer = idleTimer
        }
        val timer = idleTimer
        timer.cancel()
        timer.start()
        setTransformActive(true)
        // On stop, the mode is restored when it is "manifest" or overridden.
        if (!value) {
            if ((nest.getMode() == "manifest") || nest.isModeOverridden()) {
                nest.restoreMode()
            }
            if (!initialized) {
                cancelIdle()
            }
        }
        scrollStateChanged.emit(null)
    }

    private fun setScrollActive(active: Boolean) {
        if (scrollActive == active) return
        scrollActive = active
        updateScrollState()
    }

    private fun setInputBlocked(blocked: Boolean) {
        if (stickyScroll == blocked) return
        stickyScroll = blocked
        updateScrollState()
    }

    fun isVerticalScroll(): Boolean = verticalScroll

    /**
     * Running is true while either scrollActive or stickyScroll holds.
     */
    private fun updateScrollState() {
        setRunning(scrollActive || stickyScroll)
    }

    fun isPanLocked(): Boolean = panLocked

    private fun markPending() {
        if (disposed) return
        pendingDetach = true
    }

    /**
     * Sets the transform-active state. When it becomes active, a copy of the current user
     * transform of the landscape view is saved.
     */
    fun setTransformActive(active: Boolean) {
        if (transformActive == active) return
        transformActive = active
        if (active) {
            val userTransform = nest.landscape!!.requireView().getUserTransform()
            savedTransform = userTransform?.copy()
        } else {
            savedTransform = null
        }
        // Emitted only on an actual change, because of the early return above.
        transformChanged.emit(null)
    }

    fun getStage(): RenderStage {
        return nest.context.stage
    }

    /**
     * Animates the landscape view back to the transform saved when the transform became active
     * and clears the transform-active state.
     */
    fun restoreTransform() {
        // The idle timer is stopped so it cannot fire later. savedTransform is read by the
        // animation before setTransformActive(false) clears it, so this order is needed.
        idleTimer?.stop()
        nest.landscape!!.requireView().animateTransform(savedTransform) { }
        setTransformActive(false)
    }

    fun getDownPoint(): Vec2? {
        return downPoint
    }

    companion object
}
