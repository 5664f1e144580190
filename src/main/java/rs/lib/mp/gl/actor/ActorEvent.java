/*
 * Event of a given type that carries the PhysicsActor it concerns in a public field.
 */
package rs.lib.mp.gl.actor;

import rs.core.event.Event;

public class ActorEvent extends Event {
    public PhysicsActor actor;

    public ActorEvent(String type, PhysicsActor act) {
        super(type);
        actor = act;
    }
}
