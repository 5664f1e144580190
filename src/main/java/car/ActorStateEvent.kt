/*
 * Event carrying an actor's new state and the state before it.
 */
package car

import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.PhysicsActor

class ActorStateEvent(actor: PhysicsActor, val state:Int, private val previousState:Int): ActorEvent("state",actor) {
}
