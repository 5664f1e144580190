/*
 * Stage motion event backed by an Android MotionEvent: the action and the primary x and y are
 * copied at construction, while pointer coordinates, counts and id mappings are read from the
 * stored native event on each call.
 */
package app.scene2

import android.view.MotionEvent
import rs.lib.mp.pixi.MotionEvent2

/**
 * Wraps an Android MotionEvent into a stage MotionEvent2.
 */
class MotionEventInput(nativeEvent: MotionEvent, timestamp: Long) :
    MotionEvent2(nativeEvent.action, nativeEvent.x, nativeEvent.y, timestamp) {

    init { this.nativeEvent = nativeEvent }

    /**
     * Reports the native action index, e.g. 1 when a second finger goes down.
     */
    override val maxPointerCount2: Int
        get() = (nativeEvent as MotionEvent).actionIndex

    override fun getAxisX(index: Int): Float {
        val e = nativeEvent as MotionEvent
        return e.getX(index)
    }

    override fun getAxisY(index: Int): Float {
        val e = nativeEvent as MotionEvent
        return e.getY(index)
    }

    override fun getPointerCount(): Int {
        return (nativeEvent as MotionEvent).pointerCount
    }

    /**
     * Converts a pointer id to its current index; the native call gives -1 for an id not in this
     * event.
     */
    override fun mapIndex(index: Int): Int {
        val e = nativeEvent as MotionEvent
        return e.findPointerIndex(index)
    }

    /**
     * The reverse mapping, from index to pointer id; an id stays fixed while its pointer is down,
     * but its index can shift.
     */
    override fun mapToIndex(index: Int): Int {
        val e = nativeEvent as MotionEvent
        return e.getPointerId(index)
    }
}
