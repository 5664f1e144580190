package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * sourceEvent and motionEvent are separate fields, so a scroll can carry two distinct motion
 * events.
 */
class ScrollEvent(val sourceEvent: MotionEvent2, val motionEvent: MotionEvent2, val scrollX: Float, val scrollY: Float, val pointerCount: Int): Event("RsScrollEvent")
