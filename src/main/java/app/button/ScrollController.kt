/*
 * Scrolls a row of equal-sized cells along one axis, driven by touch events from an attached
 * container. onDragStart records the start point and a bracket of nearby cells. onDrag moves
 * position with elastic overflow past the ends. onDragEnd picks a fling velocity and starts a 16
 * ms timer. On each tick, stepAnimation springs or decays position toward an explicit target or
 * the nearer cell boundary, then updates cellIndex when motion ends. position runs from 0 down to
 * minOffset, or is mirrored to positive values when reversed under a right-to-left locale.
 * Listeners follow the changes through the signals.
 */
package app.button

import app.time.DelayTimer
import device.DeviceInfo
import graphics.math.Vec2
import app.locale.LocaleManager
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.ui.FlingScroller
import runtime.Clock

class ScrollController {
    private var snapOffset = 0f
    /**
     * When cellSize is set, changing the index jumps position straight to that cell through
     * snapToCurrentCell, then emits cellChanged.
     */
    var cellIndex = 0
        set(value) {
            if (field == value) return
            field = value
            if (cellSize != 0f) {
                snapToCurrentCell()
            }
            cellChanged.emit(null)
        }

    private var target: DisplayObjectContainer? = null
    private var dragging = false
    private var directionLocked = false

    /**
     * n cells with n-1 gaps. Five cells of 100 with gap 10 give 540. The default cellCount of -1
     * makes this negative.
     */
    private val contentLength: Float
        get() = cellCount * (cellSize + gap) - gap

    private var dragStartPoint: Vec2? = null
    private var dragStartTime = 0L
    private var dragDeltaX = 0f
    private lateinit var dragStartContentPoint: Vec2
    private val velocityTracker = FlingScroller()


    var velocity = 0f
        private set
    private var acceleration = 0f
    private val frameTimer: DelayTimer;

    private var lastFrameTime = 0L
    /**
     * NaN means no explicit target, so stepAnimation snaps to a cell boundary instead.
     */
    private var pendingOffset = Float.NaN
    private var targetCell = -1
    private var lastMaxOffset = 0f
    private var savedFirstCell = 0
    private var pendingCancel = false

    var touchEnabled = false
    var upScrollAllowed = false;
    var downScrollAllowed = false;
    var leftScrollAllowed = false;
    var rightScrollAllowed = false;
    var reversed = false


    /**
     * Most negative allowed position. A view of 300 with content of 540 gives -240. Content that
     * fits gives 0.
     */
    val minOffset: Float
        get() = Math.min(0f, viewLength - contentLength)

    private var tag: String? = null

    var position = 0f
        set(value) {
            if (field == value) return
            field = value
            positionChanged.emit(null)
        }

    val isDragging: Boolean
        get() = dragging

    val isMotionListened: Boolean
        get() = target?.onMotion?.containsListener(motionListener) ?: false

    /**
     * Falls back to one cell when no view size was set.
     */
    private val viewLength: Float
        get() = if (viewSize == 0f) cellSize else viewSize

    var cellSize = 0f
        set(value) {
            if (field == value) return
            field = value
        }
    var cellsPerPage = 0
    private var flingTimeout = 0
    private var bouncing = false
    private var viewSize = 0f
    private var edgeOffset = 0f
    private var gap = 0f
    private var elasticity = 40f

    val scrollEvent = FunctionSignal() // scrolling started
    val positionChanged = FunctionSignal() // content position changed
    val cellChanged = FunctionSignal() // current cell changed
    private val stopEvent = FunctionSignal()
    val motionEndEvent = FunctionSignal() // scrolling stopped event

    private var dragEnabled = true
    /**
     * Passed to the velocity tracker as its orientation. A value of 1 makes onDrag treat local Y
     * as the main axis.
     */
    private var cellIndexCount = 2
    private var directional = true
    private var cellCount = -1
    private var snapEnabled = true
    private var startCell = -1
    private var lastVisibleCell = -1
    private var firstVisibleCell = -1

    companion object


    private val motionListener: ObjectEventListener<Any?>

    /**
     * Each tick advances the animation and then schedules an apply on the main thread's task
     * queue. It throws if there is no main thread.
     */
    private val tickListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onTick(event as DelayTimer)
        }

        private fun onTick(e: DelayTimer) {
            stepAnimation()
            val thread = Clock.mainThread() ?: throw IllegalStateException("Required value was null.")
            thread.taskQueue.scheduleApply()
        }
    }

    fun setCellCount(v: Int) {
        if (cellCount == v) return
        cellCount = v
    }

    /**
     * Uses the real elapsed milliseconds since the last frame, so motion speed does not depend on
     * how regularly ticks arrive.
     */
    private fun stepAnimation() {
        var reverse = reversed && LocaleManager.isRtl
        var reverseFactor = if (reverse) 1 else -1
        val now = Clock.currentTimeMs()
        val elapsed = now - lastFrameTime
        lastFrameTime = now
        var max = position
        var _pendingOffset = pendingOffset

        var hasOffset = !_pendingOffset.isNaN()
        // content fits into the view, so the only target is 0
        var atStart = minOffset >= 0f
        if (atStart) _pendingOffset = 0f
        var stopAt = _pendingOffset

        var alt = Float.NaN
        var limit = Float.NaN
        var instead_limit = false


        // no explicit target: snap to the nearer of the two neighbouring cell boundaries
        if (!hasOffset && !atStart) {
            // Example: cell 100, gap 10, last visible 3 and first visible 1 give -330, clamped to
            // -240, and alt -110. At position -150, alt is 40 away against 90, so the target
            // becomes -110 and limit stays -240.
            _pendingOffset = Math.max(-lastVisibleCell * (cellSize + gap), minOffset)
            alt = -Math.max(firstVisibleCell * (cellSize + gap), 0f)

            if (reverse) {
                alt = Math.min(firstVisibleCell * (cellSize + gap), -minOffset)
                _pendingOffset = lastVisibleCell * (cellSize + gap)
            }

            if (_pendingOffset.isNaN() || Math.abs(max - alt) < Math.abs(max - _pendingOffset)) {
                instead_limit = true
                limit = _pendingOffset
                _pendingOffset = alt
            } else {
                limit = _pendingOffset
            }

        }
        val remaining = _pendingOffset - max

        // Flags a bounce when the content fits, or when the chosen boundary is at an end cell and
        // remaining points toward it. The index checks are swapped in reverse. bouncing stays set
        // until the motion is reached.
        if (atStart || instead_limit && (!reverse && firstVisibleCell == 0 || reverse && firstVisibleCell == cellCount - 1) && remaining < 0
            || !instead_limit && (!reverse && lastVisibleCell == cellCount - 1 || reverse && lastVisibleCell == 0) && remaining > 0) {
            bouncing = true
        }

        // Free coasting is used only with no target, no bounce and snapping off. Velocity loses
        // 10% per tick and is zeroed below 1e-4.
        if (!hasOffset && !bouncing && !snapEnabled) {
            velocity *= 0.9f
            if (Math.abs(velocity) < 1e-4)
                velocity = 0f
        } else {
            // spring towards the target
            acceleration = remaining * 0.00004f / DeviceInfo.densityFactor()
            velocity += acceleration * elapsed
        }
        val distance = velocity * DeviceInfo.densityFactor() * elapsed
        // True only after coasting has decayed to rest, because the spring branch leaves
        // acceleration non-zero.
        var reached = velocity == 0f && acceleration == 0f

        // With no explicit target, the stop point depends on direction: limit when moving
        // negative, alt when moving positive. If stopAt stays NaN, the crossing test below never
        // passes.
        if (stopAt.isNaN()) {
            if (!limit.isNaN() && velocity < 0f)
                stopAt = limit
            if (!alt.isNaN() && velocity > 0f)
                stopAt = alt
        }
        val next = max + distance
        position = next
        // Crossing stopAt in the direction of travel clamps position onto it and ends the motion,
        // so the spring never oscillates past its target.
        if (if (distance >= 0f) next >= stopAt else next <= stopAt) {
            reached = true
            max = stopAt
        }
        if (reached) {
            bouncing = false
            frameTimer.stop()
            position = max

            acceleration = 0f
            velocity = acceleration
            // Parsed as (cellsPerPage == 1 && targetCell != -1) || no pending offset. The index is
            // the floor of -position/(cell+gap) + 0.99. For example, -220 with a step of 110 gives
            // 2.99, so 2.
            if (cellsPerPage == 1 && targetCell != -1 || pendingOffset.isNaN()) {
                val index = Math.floor(reverseFactor * max / (cellSize + gap) + 0.99).toInt()
                if (this.cellIndex != index) this.cellIndex = index
            }

            targetCell = -1
            pendingOffset = Float.NaN
            motionEndEvent.emit(null)
        }
    }

    /**
     * Returns limit*(1-e^(-|overflow|/limit)), which approaches limit but never reaches it. An
     * overflow of 40 with limit 40 gives about 25.3.
     */
    private fun rubberBand(overflow: Float, limit: Float): Float {
        return ((1 - Math.exp((-Math.abs(overflow) / limit).toDouble())) * limit).toFloat()
    }

    private fun onDrag(e: InputEvent) {
        var reverse = reversed && LocaleManager.isRtl
        // Once a drag has started, later move events are marked not cancelable.
        if (dragging) e.cancelable = false

        val contentPath: DisplayObjectContainer = target ?: throw IllegalStateException("Required value was null.")
        val startPoint = dragStartPoint ?: return
        velocityTracker.onTouchMove(e)

        // a is the main scroll axis and b the cross axis, both measured from the start point
        // recorded in onDragStart.
        val aPos = (if (directional) e.getLocalX() else e.getLocalY())
        val aStart = startPoint.values[0]

        val bPos = (if (directional) e.getLocalY() else e.getLocalX())
        val bStart = startPoint.values[1]

        val dx = aPos - aStart
        val dy = bPos - bStart
        dragDeltaX = dx

        val horizontal = Math.abs(dx) > DeviceInfo.touchSlop()
        val vertical = Math.abs(dy) > DeviceInfo.touchSlop()

        // directionLocked is updated only after cross-axis movement passes the touch slop. dir is
        // true when main-axis movement heads toward a side whose allowed flag is false.
        if (vertical) directionLocked = (dy < 0 && !upScrollAllowed) || (dy > 0 && !downScrollAllowed)
        val dir = (dx < 0 && !leftScrollAllowed) || (dx > 0 && !rightScrollAllowed)
        if ((!directionLocked || !dragEnabled) && horizontal && dir && !dragging) {
            dragging = true
            contentPath.dragged()

            var se = ScrollEvent()
            se.setUserTriggered(true)
            se.setReversed(reverse)

            scrollEvent.emit(se)

        }
        if (!dragging) return

        // The new position is the start position plus main-axis travel, kept within [minOffset,
        // 0]. In reverse the range is [0, -minOffset]. Overflow past either end is squeezed by
        // rubberBand, or cut off when elasticity is 0.
        val startPos = dragStartContentPoint.values[0]
        var min = minOffset
        var max = 0f
        var current = startPos + dx

        if (reverse) {
            lastMaxOffset = min
            min = 0f
            max = -lastMaxOffset
        }

        if (current > max) {
            val overflow = current - max
            current = if (elasticity == 0f) max else rubberBand(overflow, elasticity) + max
        }

        val offset: Float
        if (current < min) {
            val overflow = min - current
            if (elasticity == 0f) {
                offset = min
            } else {
                offset = min - rubberBand(overflow, elasticity)
            }
        } else {
            offset = current
        }

        position = offset
    }

    private fun onDragStart(e: InputEvent) {
        var reverse = reversed && LocaleManager.isRtl
        var reverseFactor = if (reverse) 1 else -1

        directionLocked = false
        // A touch that lands while the animation runs stops it and counts as a drag at once. The
        // cell bracket from the previous gesture is kept.
        dragging = frameTimer.isRunning
        frameTimer.stop()

        var first = (if (directional) e.getLocalX() else e.getLocalY())
        var second = (if (directional) e.getLocalY() else e.getLocalX())

        dragStartPoint = Vec2(first, second)
        dragStartContentPoint = Vec2(position, 0f)
        dragStartTime = Clock.currentTimeMs()
        velocityTracker.onTouchDown(e)
        if (!dragging) {
            // From position -220 with a step of 110 and one cell per page over 5 cells, the start
            // cell is 2, the last visible cell is 3 and the first visible cell is 1. In reverse
            // the first and last are swapped.
            val index = Math.floor((reverseFactor * position / (cellSize + gap) + 0.99f).toDouble()).toInt()
            startCell = index
            lastVisibleCell = Math.min(cellsPerPage + index, cellCount - 1)
            val firstVisible = Math.max(index - cellsPerPage, 0)
            firstVisibleCell = firstVisible

            if (reverse) {
                savedFirstCell = firstVisible
                firstVisibleCell = lastVisibleCell
                lastVisibleCell = savedFirstCell
            }
        }
    }

    private fun onDragEnd() {
        velocityTracker.onTouchCancel()
        dragStartPoint = null
        // A touch that never became a drag only emits stopEvent, and only if pendingCancel is set.
        if (!dragging) {
            if (pendingCancel) {
                stopEvent.emit(null)
            }
            return
        }
        dragging = false
        directionLocked = false
        lastFrameTime = Clock.currentTimeMs()
        val pageSize = cellsPerPage * (cellSize + gap) / 2
        val duration = Clock.currentTimeMs() - dragStartTime
        print("dragMs=$duration")
        bouncing = false
        velocity = 0f
        // A fling velocity is used only when the drag lasted longer than flingTimeout. Otherwise
        // velocity stays 0 and the spring returns to the nearer boundary.
        if (duration > flingTimeout) {
            velocity = velocityTracker.flingVelocity
            // Minimum fling speed. One 100-wide cell per page with gap 10 gives a pageSize of 55,
            // so about 0.427 at density 1. Smaller non-zero velocities are raised to it, keeping
            // their sign.
            var atLeastV = pageSize * 2.5f / 322 / DeviceInfo.densityFactor()
            if (Math.abs(velocity) < atLeastV && Math.abs(velocity) > 0.001) {
                velocity = atLeastV * (if (velocity > 0) 1 else -1)
            }
        }
        frameTimer.start()
    }


    init {
        var timer = DelayTimer(16)
        this.frameTimer = timer
        timer.tickEvent.addListenerNow(tickListener)
        motionListener = object : ObjectEventListener<Any?> {
            override fun onEvent(event: Any?) {
                handleMotion(event as InputEvent)
            }

            private fun handleMotion(e: InputEvent) {
                val p = target ?: throw IllegalStateException("Required value was null.")
                if (!p.isVisible) return
                // Touches are cancelable only while touchEnabled is set. Start, move (isSecondary)
                // and end events go to the three drag handlers.
                e.cancelable = touchEnabled
                if (e.isStart()) {
                    onDragStart(e)
                } else if (e.isSecondary()) {
                    onDrag(e)
                } else if (e.isEnd()) {
                    onDragEnd()
                }
            }

        }
    }

    /**
     * Returns -1 if the cell begins before the view, 1 if it ends after the view, and 0 if it lies
     * fully inside. With position -150, index 1, size 100 and gap 10, the cell starts at -40, so
     * the result is -1.
     */
    fun getCellVisibility(cellIndex: Float): Float {
        var reverse = reversed && LocaleManager.isRtl
        val viewport = viewLength
        if (cellIndex == -1f) {
            Logger.recordException(IllegalStateException("isCellInsideView(), cellIndex is -1"));
            return 0f;
        }

        val scrollPos = position
        val size = cellSize
        val spacing = gap
        var cellStart = scrollPos + cellIndex * (size + spacing)
        if (reverse) {
            cellStart = scrollPos + viewport - (cellIndex + 1) * (spacing + size)
        }

        return when {
            cellStart < 0 -> -1f
            cellStart + size > viewport -> 1f
            else -> 0f
        }
    }

    /**
     * Stops ticking and removes the touch listener. The target reference is kept.
     */
    fun dispose() {
        frameTimer.tickEvent.unsubscribe(tickListener)
        frameTimer.stop()
        detach()
    }

    fun setEdgeOffset(offset: Float) {
        if (edgeOffset == offset) return
        edgeOffset = offset
    }

    fun setFlingTimeout(v: Int) {
        flingTimeout = v
    }

    fun setTag(tag: String?) {
        this.tag = tag
    }

    /**
     * Any value other than 1 keeps local X as the main axis.
     */
    fun setDirection(v: Int) {
        if (cellIndexCount == v) return
        cellIndexCount = v
        this.directional = cellIndexCount != 1
        velocityTracker.setOrientation(cellIndexCount)
    }

    fun setViewSize(v: Float) {
        if (viewSize == v) return
        viewSize = v
    }


    fun setGap(v: Float) {
        if (gap == v) return
        gap = v
    }

    fun setElasticity(v: Float) {
        if (elasticity == v) return
        elasticity = v
    }

    fun setSnapEnabled(v: Boolean) {
        snapEnabled = v
    }

    /**
     * Adds the motion listener to ob. detach removes it from whichever target is stored at that
     * time.
     */
    fun attachTo(ob: DisplayObjectContainer) {
        target = ob
        ob.onMotion.addListenerNow(motionListener)

    }

    fun detach() {
        target?.onMotion?.unsubscribe(motionListener)
    }

    /**
     * Clamps the index to [0, cellCount-cellsPerPage] and adds edgeOffset only on the last page.
     * With 5 cells, 2 per page and index 4, it uses 3, so position becomes -330 plus edgeOffset.
     */
    fun snapToCurrentCell() {
        if (!snapEnabled) return
        val reverse = reversed && LocaleManager.isRtl
        var reverseFactor = if (reverse) 1 else -1
        var index = cellIndex.toFloat()
        if (index <= 0) {
            snapOffset = 0f
            index = 0f
        } else if (index >= cellCount - cellsPerPage) {
            index = (cellCount - cellsPerPage).toFloat()
            snapOffset = edgeOffset
        } else {
            snapOffset = 0f
        }
        position = reverseFactor * Math.max(0f, index * (cellSize + gap)) + snapOffset
    }

    /**
     * Animates from the current position with zero velocity. The scroll counts as user-triggered
     * only when scrollToCell has set targetCell.
     */
    fun scrollTo(offset: Float) {
        pendingOffset = offset
        velocity = 0f
        lastFrameTime = Clock.currentTimeMs()
        frameTimer.start()
        var se = ScrollEvent()
        se.setUserTriggered(targetCell != -1)
        scrollEvent.emit(se)
    }

    /**
     * Scrolls the least amount that shows the cell plus half a cell beyond it. Example: viewport
     * 300, cell 100, gap 10, position 0 and index 3 give pos 330. 330+100+50-300 gives 180, so
     * scrollTo(-180).
     */
    fun scrollToCell(index: Int) {
        val reverse = reversed && LocaleManager.isRtl

        val viewport = viewLength
        val cellLength = cellSize
        // keep half a cell visible beyond the target, except for the first and last cell
        var cellBuffer = cellLength / 2
        if (index == 0 || index == cellCount - 1) {
            cellBuffer = 0f
        }
        var target = 0f
        val aPos = position
        var pos = aPos + index * (cellLength + gap)

        if (reverse) {
            pos = viewport + aPos - (index + 1) * (gap + cellLength)
        }

        if (pos + cellLength + cellBuffer > viewport) {
            target = pos + cellLength + cellBuffer - viewport
        } else if (pos - cellBuffer < 0) {
            target = pos - cellBuffer
        }

        targetCell = index
        scrollTo(aPos - target)

    }

    /**
     * A page is cellsPerPage cells, so page 2 with 3 per page targets cell 6.
     */
    fun scrollToPage(index: Int) {
        scrollToCell(index * cellsPerPage)
    }

    fun setDragEnabled(v: Boolean) {
        dragEnabled = v
    }

}
