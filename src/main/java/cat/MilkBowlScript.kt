/*
 * Target for the cat at the bench level's milk bowl: slot 2 with three slots and stops from 2 to
 * 88. It is frozen and paused. When reached, it runs DrinkMilkBehavior.
 */
package cat

import app.animal.TargetScriptAnimal
import script.Script
import app.village.ItemSlotLayout
import app.village.MilkBowlController
import village.MapLevel

class MilkBowlScript(script: CatBehavior) : TargetScriptAnimal(script, MapLevel.LevelId.BENCH) {
    init {
        slotIndex = 2
        // Vertical offset: the y of the bowl position.
        offsetY = MilkBowlController.BOWL_POS[1]
        stops = arrayOf(2f, 88f)
        slots = arrayOf(ItemSlotLayout.Slot(1), ItemSlotLayout.Slot(2), ItemSlotLayout.Slot(3, 2))
        flipped = true
        paused = true
        frozen = true
    }

    private fun getFeedState(): MilkBowlController {
        return script.gameContext.treeController
    }

    /**
     * Offered only when a bowl is attached and the controller is not enabled. createBenchScript
     * still returns one when the bowl is empty, without this check.
     */
    override fun checkEnabled(): Boolean {
        return getFeedState().isBowlAttached() && !getFeedState().isEnabled()
    }

    override fun createTask(): Script {
        return DrinkMilkBehavior(script.spineActor)
    }

}
