package airplane

import rs.lib.mp.gl.actor.PhysicsActor
import script.BaseTask

/**
 * Base for a plane's scripted motion; the actor is read through the plane, so it must be attached
 * first.
 */
abstract class PlaneBehavior(@JvmField var plane: PlanePart) : BaseTask() {
    val actor: PhysicsActor get() = plane.actor
}
