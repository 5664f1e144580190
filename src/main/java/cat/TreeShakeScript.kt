/*
 * Target at the tree level, slot 8, with two slots and stops from −132 to −10. When reached, the
 * cat runs TreeShakeBehavior.
 */
package cat

import app.animal.TargetScriptAnimal
import script.Script
import app.village.ItemSlotLayout
import village.MapLevel

class TreeShakeScript(script: CatBehavior) : TargetScriptAnimal(script, MapLevel.LevelId.TREE) {
    init {
        slotIndex = 8
        offsetY = -1f
        stops = arrayOf(-132f, -10f)
        slots = arrayOf(ItemSlotLayout.Slot(1, 2), ItemSlotLayout.Slot(2, 1))
        flipped = true
        paused = true
    }

    /**
     * Always enabled. createNextPath does the gating: it requires no "tree_shake" event, 50% odds
     * and the cat approaching.
     */
    override fun checkEnabled(): Boolean = true

    override fun createTask(): Script = TreeShakeBehavior(script.spineActor)
}
