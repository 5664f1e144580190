/*
 * An immutable event of type "RsScrollEvent" that holds two MotionEvent2 values, the scroll amount
 * on each axis and the pointer count, exposed only through getters.
 */
package rs.lib.mp.pixi

import rs.core.event.Event

class ScrollEvent(private val sourceEvent: MotionEvent2, private val motionEvent: MotionEvent2, private val scrollX: Float, private val scrollY: Float, private val pointerCount: Int): Event("RsScrollEvent") {
    fun getSourceEvent(): MotionEvent2 = sourceEvent

    fun getMotionEvent(): MotionEvent2 = motionEvent

    fun getScrollX(): Float = scrollX

    fun getScrollY(): Float = scrollY

    fun getPointerCount(): Int = pointerCount
}
