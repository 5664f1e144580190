/*
 * Places the dog just past the left edge of its container at the depth of navigation node 24, then
 * after delayMs switches it to running and moves it to node 22.
 */
package app.behavior

import spine.actor.SpineActor
import app.animal.action.MoveAction2
import app.animal.action.SetModeCommand
import graphics.math.Vec2

/**
 * The dog runs in from beyond the left edge of the view
 */
class RunAction(dogActor: SpineActor, private val delayMs: Long): DogBehavior(dogActor) {
    override fun onInit() {
    }

    override fun onStart() {
        prepareSpine()
        val nullPos =  Vec2(0f, 0f)
        val node = navGrid.getNode(24).pos
        actor.setWorldZ(node.values[1])
        // Converts the global origin into container coordinates and steps 40 units further left,
        // so the dog starts out of view.
        actor.setScreenX(container.globalToLocal(nullPos, nullPos).values[0] - 40f)
        directionIndex = 2
        waitTime(delayMs)
        addCommand(SetModeCommand("run"))
        addCommand(MoveAction2(22, MoveAction2.MoveType.MOVE))
        inertiaMode = Inertia.NO_INERTIA
    }
}
