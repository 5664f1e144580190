/*
 * Turns a display object's motion events into tap callbacks. attach subscribes motionListener to
 * the object's onMotion and stores the handler, and every event then passes through processMotion.
 * A down clears the cancelled flag, and a move with any flag set cancels the gesture. An up
 * reports a tap only when no such move came in between. detach must follow attach, because it
 * throws when nothing is attached.
 */
package app.track

import graphics.math.Vec2
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InputEvent

class TapListener {

    private lateinit var displayObject: DisplayObject
    private var downPoint: Vec2? = null
    private lateinit var handler: TapHandler
    private var cancelled = false
    /**
     * Every event first gets cancelable set to true. When this is true, an up that is reported as
     * a tap has cancelable set back to false before the handler sees it.
     */
    @JvmField
    var clearOnRelease = true
    private var attached = false

    private val motionListener = object : ObjectEventListener<InputEvent> {
        override fun onEvent(value: InputEvent) {
            processMotion(value)
        }
    }

    private fun notifyHandler(motionEvent: InputEvent) {
        handler.onTap(motionEvent)
    }

    private fun processMotion(motionEvent: InputEvent) {
        motionEvent.cancelable = true
        when (motionEvent.type2) {
            // down
            0 -> {
                this.downPoint = Vec2(motionEvent.localX, motionEvent.localY)
                cancelled = false
            }
            // up
            1 -> {
                this.downPoint = null
                if (cancelled) return
                if (clearOnRelease) {
                    motionEvent.cancelable = false
                }
                notifyHandler(motionEvent)
            }
            // move
            2 -> {
                if (motionEvent.hasAnyFlag()) cancelled = true
            }
        }
    }

    fun attach(dob: DisplayObject, handler: TapHandler) {
        displayObject = dob
        displayObject.onMotion.add(motionListener)
        this.handler = handler
        this.attached = true
    }

    fun isAttached(): Boolean {
        return this.attached
    }

    fun detach() {
        // The attached flag is reset here, so a second detach throws.
        if (!attached) throw RuntimeException("TapListener is not added yet")
        displayObject.onMotion.remove(motionListener)
        attached = false
    }

    abstract class TapHandler {
        abstract fun onTap(event: InputEvent)
    }
}
