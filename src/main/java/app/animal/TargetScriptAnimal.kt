package app.animal

import app.animal.action.Action
import app.animal.action.MoveAction
import app.village.ScriptBase
import app.walk.MapTarget
import graphics.math.Vec2
import village.MapLevel

/**
 * A spot on one map level that an animal walks to and then runs its own script at: the layout
 * (node, stops, slots) comes from [app.village.ItemSlotLayout].
 */
abstract class TargetScriptAnimal(script: MapTarget, val levelId: MapLevel.LevelId) : ScriptBase(script) {

    /** How near the animal must come to the spot, in world units. */
    var radius: Int = 0
        private set

    /** Walk speed towards the spot; 0 keeps the animal's own speed. */
    var speed: Float = 0f
        private set

    /** How many visits the spot wants before it is offered to others. */
    var minCount: Int = 0
        private set

    init {
        state = levelId
    }

    fun setRadius(value: Int) {
        radius = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setMinCount(value: Int) {
        minCount = value
    }

    /**
     * A walk to the stop that belongs to the approach direction [directionIndex].
     */
    fun createMoveAction(directionIndex: Int): Action {
        val grid = script.navGrid
        return MoveAction(Vec2(getTargetX(grid, directionIndex), getTargetY(grid))).also {
            it.setTargetNode(directionIndex)
            it.setStop(true)
        }
    }
}
