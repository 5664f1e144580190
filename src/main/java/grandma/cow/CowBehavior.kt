package grandma.cow

import spine.actor.SpineActor
import app.animal.action.MoveAction
import app.animal.action.WaitAction
import graphics.math.Vec2

class CowBehavior(actor: SpineActor): CowAnimationBase(actor) {
    init {
        verbose = true
    }

    private fun setupBehaviors() {
        setMode(5)
        directionIndex = 2
        // The first move stops and waits a cycle. A mode 21 move follows, then a 10 s wait.
        true.let {
            MoveAction(1, Vec2()).also { action -> action.stop = it; action.waitCycle = it; addCommand(action) }
        }
        addCommand(MoveAction(21, Vec2()))
        addCommand(WaitAction(10000))
    }

    /**
     * Overridden without calling super, as is doFinish; doStart builds the command list instead.
     */
    override fun onInit() {
    }

    override fun doFinish() {
    }

    override fun doStart() {
        prepareSpine()
        setupBehaviors()
    }

    /** Starts the cow on node [node] of its walking grid, where its first move sets off from. */
    private fun setMode(node: Int) = setPositionToNode(node)
}
