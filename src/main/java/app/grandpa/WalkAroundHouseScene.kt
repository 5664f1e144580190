/*
 * Walks grandpa around the house along a fixed chain of eleven nav nodes, with inertia turned off
 * and verbose set. onStart spawns him at node 2 and queues a turn, and onPrepare calls
 * playUmbrella.
 */
package app.grandpa

import spine.actor.SpineActor
import app.animal.action.MoveAction2
import app.village.HumanSpineController
import app.village.ScriptBase2

internal class WalkAroundHouseScene(spineActor: SpineActor) : BaseScene("grandpa_walk_around_house", spineActor) {
    init {
        inertiaMode = ScriptBase2.Inertia.NO_INERTIA

        verbose = true
    }

    override fun onInit() {
        // The chain ends by passing node 3 and stopping at node 2, the node onStart spawns him on,
        // so he finishes where he began.
        addCommand(MoveAction2(9, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(45, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(12, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(14, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(15, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(10, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(11, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(13, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(20, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(3, MoveAction2.MoveType.MOVE))
        addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
    }

    override fun onStart() {
        val startingNode = 2
        spawn(startingNode)
        addCommand(TurnTask(1))
    }

    override fun onPrepare() {
        super.onPrepare()
        playUmbrella()
    }

    companion object
}
