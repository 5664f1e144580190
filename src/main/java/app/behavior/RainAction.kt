/*
 * A rain behavior that turns the dog to direction 2 on start and queues forced moves back and
 * forth between two fixed points. It starts and stops whichever effects are attached along with
 * the behavior.
 */
package app.behavior

import spine.actor.SpineActor
import app.animal.action.MoveAction
import effect.Effect
import effect.IdleEffect
import graphics.math.Vec2

class RainAction(dogActor: SpineActor): DogBehavior(dogActor) {
    init {
        verbose = true
        inertiaMode = Inertia.NO_INERTIA
    }

    private var spawnEffect: Effect? = null
    private var idleEffect: IdleEffect? = null

    private fun spawnDrops() {
        // Always selects animation 5, the first array element.
        selectAnimation(arrayOf(5, 21)[0])
        setDirectionByIndex(2)
        val dropLimit = 101
        // 101 rounds queue 202 forced moves, alternating x -377.5 and 377.5 at y 770.
        repeat(dropLimit) {
            val left = MoveAction(Vec2(-377.5f, 770f))
            left.setForced(true)
            addCommand(left)
            val right = MoveAction(Vec2(377.5f, 770f))
            right.setForced(true)
            addCommand(right)
        }
    }

    override fun onInit() {
        idleEffect?.start()
        spawnEffect?.start()
    }

    override fun onStop() {
        idleEffect?.stop()
        spawnEffect?.stop()
    }

    override fun onStart() {
        prepareSpine()
        spawnDrops()
    }
}
