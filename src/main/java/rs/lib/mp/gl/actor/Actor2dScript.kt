package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.InputEvent
import script.Script

abstract class Actor2dScript(@JvmField var actor: PhysicsActor) : Script() {

    open fun onEvent2(e: InputEvent) {

    }

    protected open fun onEventHook(e: InputEvent) {

    }

    /**
     * Delivers to this script only; propagateEvent is the path that also involves parents.
     */
    fun dispatchEvent(e: InputEvent) {
        onEvent2(e)
    }

    // The parent script sees the event first, then this script handles it
    open fun propagateEvent(e: InputEvent) {
        (parent as? Actor2dScript)?.propagateEvent(e)
        onEventHook(e)
    }
}
