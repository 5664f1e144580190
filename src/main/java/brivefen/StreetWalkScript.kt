package brivefen

import app.creature3.Creature
import app.creature3.WalkBehavior
import app.galvira.Street
import rs.lib.mp.gl.actor.PhysicsActor

class StreetWalkScript(creature: Creature, private val street: Street) : WalkBehavior(creature) {
    /**
     * Side the creature walks out through: 1 or 2; 0 picks one from the creature's direction when the walk starts.
     */
    var side = 0
    var exitEnabled = true

    override fun doFinish() {
        super.doFinish()
        val creature = actor
        creature.setWalking(false)
        // Only a walk that finishes uncancelled, with a side chosen and exit enabled, reports the
        // exit.
        if (!isCancelled && side != 0 && exitEnabled) {
            actor.exited()
        }
    }

    override fun doStart() {
        val creature = actor
        creature.setWalking(true)
        if (side == 0) {
            side = if (actor.direction == 2) 2 else 1
        }
        if (side == 1) {
            // Targets half a width past the edge so the creature is fully off the street when it
            // arrives.
            targetX = street.startX - actor.getWidth() / 2
        } else if (side == 2) {
            targetX = street.endX + actor.getWidth() / 2
        }
        super.doStart()
    }

    /** Sets the [side] the creature leaves the street by: 2 the far end, any other value the near one. */
    fun setEndDirection(value: Int) {
        side = if (value == 2) 2 else 1
    }

    /** The walk shows on the creature as its moving state, as WobbleBehavior sets it. */
    private fun PhysicsActor.setWalking(value: Boolean) {
        (this as Creature).moving = value
    }
}
