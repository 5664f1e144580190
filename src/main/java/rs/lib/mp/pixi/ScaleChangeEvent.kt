/*
 * An immutable event of type "RsScaleChangeEvent" that carries its source MotionEvent2, a focus
 * point, a scale value and the pointer count, all read through getters.
 */
package rs.lib.mp.pixi

import rs.core.event.Event

class ScaleChangeEvent(private val sourceEvent: MotionEvent2, private val focusX: Float, private val focusY: Float , private val scale: Float, private val pointerCount: Int): Event("RsScaleChangeEvent") {
    fun getSourceEvent(): MotionEvent2 = sourceEvent

    fun getFocusX(): Float = focusX

    fun getFocusY(): Float = focusY

    fun getScale(): Float = scale

    fun getPointerCount(): Int = pointerCount
}
