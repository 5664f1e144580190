/*
 * Queues a long scripted patrol for the cat. On launch it resets state and fills the command queue
 * with alternating walk and run moves between two map nodes. Each init step only updates the
 * optional sub-behaviour, and dispose releases that sub-behaviour.
 */
package cat

import app.animal.action.MoveAction
import app.animal.action.SetModeCommand
import spine.actor.SpineActor
import behaviors.SubBehavior
import graphics.math.Vec2
import app.village.ScriptBase2

class WalkRunBehavior(actor: SpineActor) : CatBehavior(actor) {
    private var behavior: SubBehavior? = null

    init {
        verbose = true
        isAppearOnLoad = false
        inertiaMode = ScriptBase2.Inertia.NO_INERTIA
    }

    override fun onDispose() {
		behavior?.dispose()
    }

    override fun onLaunch() {
        resetState()
        queueWalkRunLoop()
    }

    override fun onInit() {
        behavior?.update()
    }

    // Alternates walking and running between two points, 101 rounds.
    private fun queueWalkRunLoop() {
        val waypointOverrides = arrayOf(5, 1)
        val walkOffsetsX = arrayOf(50f, -50f)
        var waypointIndex = 0
        // Starts at node 5 facing direction 2. Round 0 walks to node 5 with x offset +50 and then
        // runs to node 1. Round 1 walks to node 1 with offset -50 and runs back to node 5. The 101
        // rounds queue 404 commands.
        setPositionToNode(waypointOverrides[waypointIndex])
        directionIndex = 2

        val totalLoops = 101
        var loopIndex = 0
		while (loopIndex < totalLoops) {
            addCommand(SetModeCommand("walk"))
            val walkAction = MoveAction(
                waypointOverrides[waypointIndex % 2],
                Vec2(walkOffsetsX[waypointIndex % 2], 0f)
            )
            walkAction.setContinuous(true)
            addCommand(walkAction)

            addCommand(SetModeCommand("run"))
            val runAction = MoveAction(
                waypointOverrides[(waypointIndex + 1) % 2],
                Vec2()
            )
            runAction.setContinuous(true)
            addCommand(runAction)

            waypointIndex = (waypointIndex + 1) % waypointOverrides.size
			loopIndex++
        }
    }
}
