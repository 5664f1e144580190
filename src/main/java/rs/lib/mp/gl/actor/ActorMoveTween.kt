package rs.lib.mp.gl.actor

import script.Script

/**
 * Moves the actor along x at its own speed (vx, units per second) between the bounds [x] and [y],
 * as [HorizontalClampScript] does between startX and endX, and finishes once the actor has left
 * them; [listener] is told when it finishes, completed or cancelled.
 */
class ActorMoveTween(actor: PhysicsActor) : HorizontalClampScript(actor) {
    /** The start bound, [startX]. */
    var x: Float
        get() = startX
        set(value) {
            startX = value
        }

    /** The end bound, [endX]. */
    var y: Float
        get() = endX
        set(value) {
            endX = value
        }

    var listener: Script.Listener?
        get() = onFinishCallback
        set(value) {
            onFinishCallback = value
        }
}
