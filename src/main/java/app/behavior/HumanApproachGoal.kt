/*
 * A bench goal tied to one human. It is enabled while the event bus holds that human's bench key
 * and runs InteractionAction with that human. It uses one slot and flipped facing, and stops at 0
 * and at the human's offset plus 18.
 */
package app.behavior

import app.events.BenchNames
import app.animal.TargetScriptAnimal
import app.village.Character
import app.village.ItemSlotLayout
import script.Script
import village.MapLevel
import village.actor.ActorOffsets

class HumanApproachGoal(private val human: Character, script: DogBehavior) : TargetScriptAnimal(script, MapLevel.LevelId.BENCH) {
    init {
        setRadius(34)
        setSpeed(50f)
        stops = arrayOf(0f, computeRange(human))
        setMinCount(1)
        slots = arrayOf(ItemSlotLayout.Slot(1))
        flipped = true
        paused = true
    }

    private fun computeRange(human: Character): Float {
        // For example, an offset of 40 puts the second stop at 58.
        return (ActorOffsets.offsets.getValue(human) as Number).toFloat() + 18
    }

    override fun checkEnabled(): Boolean {
        return this.script.eventBus.hasEvent(BenchNames.getBenchKey(this.human))
    }

    override fun createTask(): Script {
        return InteractionAction(human, this.script.spineActor)
    }

    companion object {
    }
}
