package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * focusY is private, so listeners can read only the horizontal focus coordinate.
 */
class ScaleChangeEvent(val sourceEvent: MotionEvent2, val focusX: Float, private val focusY: Float , val scale: Float, val pointerCount: Int): Event("RsScaleChangeEvent")
