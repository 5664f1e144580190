/*
 * Routes pointer input on a render stage to display objects. dispatchInput hit-tests the point and
 * climbs to the nearest interactive object, falling back to the stage. It captures that object on
 * types 0 and 5 and sends later events to the capture until a release type clears it.
 * dispatchMotion tracks the down point to flag drags past the touch slop, emits the event on
 * eventDispatcher, then bubbles it up the parent chain. The capture and down point persist between
 * calls, so events must arrive in order.
 */
package rs.lib.mp.pixi

import graphics.math.Vec2
import kotlin.math.abs
import rs.core.event.FunctionSignal
import device.DeviceInfo

open class InteractionManager(private val stage: RenderStage) {
    /**
     * Receives every event from a start type until types 1 or 3 clear it; it is reset to the stage
     * if it leaves the stage.
     */
    private var capturedTarget: DisplayObject? = null
    private var draggedX = false
    private var draggedY = false
    private var downPoint: Vec2? = null
    val eventDispatcher = FunctionSignal()

    /**
     * Returns the deepest visible, enabled, non-transparent object under the point, searching
     * children from the top. Children of a clipped container are searched only when the point
     * falls inside it.
     */
    private fun hitTestRecursive(target: DisplayObject, x: Float, y: Float, insideInteractive: Boolean): DisplayObject? {
        if (!target.isVisible || !target.isEnabled || target.alpha < 1.0E-8f) return null
        // True once an interactive ancestor other than the stage has been passed; it lets
        // non-interactive TextureDisplayObjects below that ancestor still be hit.
        val stop = insideInteractive || target.isInteractive && target !== stage
        if (target is DisplayObjectContainer) {
            val clipRect = target.clipRect
            if (clipRect == null || target.globalHitTest(x, y)) {
                // topmost child first
                for (i in target.children.size - 1 downTo 0) {
                    val hitObject = hitTestRecursive(target.getChildAt(i), x, y, stop)
                    if (hitObject != null) return hitObject
                }
            }
        }
        // A non-interactive object can only be returned if it is a TextureDisplayObject inside an
        // interactive ancestor.
        if (!target.isInteractive && (!insideInteractive || target !is TextureDisplayObject)) return null
        if (!target.wantHitTest() || !target.globalHitTest(x, y)) return null
        return target

    }

    /**
     * Drag flags stay set until the next start event, so one long move marks the whole gesture.
     */
    private fun dispatchMotion(target: DisplayObject?, e: MotionEvent2) {
        var t = target
        when {
            e.isStart() -> {
                val point = Vec2(e.getLocalX(), e.getLocalY())
                downPoint = point
                e.eventTarget = point
                this.draggedX = false
                this.draggedY = false
            }
            // For example, with a slop of 8, dx = 10 sets draggedX and isHandled, while dy = 3
            // leaves isStopped false.
            downPoint != null -> {
                val dx = e.getLocalX() - downPoint!!.values[0]
                val dy = e.getLocalY() - downPoint!!.values[1]
                if (abs(dx) > DeviceInfo.touchSlop()) this.draggedX = true
                e.isHandled = this.draggedX
                if (abs(dy) > DeviceInfo.touchSlop()) this.draggedY = true
                e.isStopped = this.draggedY
            }
        }
        e.relatedTarget = target
        eventDispatcher.emit(e)
        // Bubbles from the target up through its parents. Each interactive object gets its isHit
        // refreshed and motion called, and the walk continues only if that handler sets cancelable
        // back to true.
        while (t != null) {
            val isHit = t.isInteractive
            if (isHit) {
                e.cancelable = false
                e.relatedTarget = t
                t.isHit = t.globalHitTest(e.getLocalX(), e.getLocalY())
                t.motion(e)
                if (!e.cancelable) break
            }
            t = t.parent
        }
        // Clearing the down point stops drag checks until the next start.
        if (e.isEnd()) {
            downPoint = null
        }
    }

    private fun findInteractiveAt(x: Float, y: Float): DisplayObject? {
        var t = hitTest(x, y)
        // Never returns null, so callers can dereference the result.
        while (t != null && !t.isInteractive) t = t.parent
        return t ?: stage
    }

    fun hitTest(x: Float, y: Float): DisplayObject? {
        return hitTestRecursive(stage, x, y, false)
    }

    fun dispatchInput(rsEvent: MotionEvent2, timestamp: Long) {
        val type = rsEvent.getType2()
        val t = findInteractiveAt(rsEvent.getLocalX(), rsEvent.getLocalY())
        // types 0 and 5 start a capture, the other types go to the captured target
        if (type != 0 && type != 5) {
            // If the captured object was removed from the stage, its events go to the stage
            // instead.
            if (capturedTarget != null && !capturedTarget!!.isOnStage) capturedTarget = stage
            if (capturedTarget != null) {
                rsEvent.relatedTarget = capturedTarget
                dispatchMotion(capturedTarget, rsEvent)
                if (type == 1 || type == 3 || type == 6) {
                    // Types 1 and 3 release the capture; type 6 (a second finger lifted) keeps it
                    // for the finger still down.
                    if (type == 1 || type == 3) capturedTarget = null
                }
                return
            }
        }
        if (type == 0 || type == 5) {
            capturedTarget = t
            // Safe to dereference because findInteractiveAt falls back to the stage.
            t!!.isHit = true
        }
        // Events other than types 0 and 5 that land on bare stage without a capture are dropped.
        if (capturedTarget == null && t === stage) return

        dispatchMotion(capturedTarget ?: t, rsEvent)
    }
}
