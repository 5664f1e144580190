/*
 * Target for the cat at the tree level: slot 18 and forced slot 2, one slot, and fishing as its
 * task. Its placement depends on the current season.
 */
package cat

import app.animal.TargetScriptAnimal
import script.Script
import app.village.ItemSlotLayout
import village.MapLevel

class TreeScript(script: CatBehavior) : TargetScriptAnimal(script, MapLevel.LevelId.TREE) {
    init {
        // The season is read once at construction. In winter, offsetY is −42 and the stops run
        // from −130 to 0; otherwise offsetY is −10 and the stops run from −140 to 0.
        val season = script.getView().getContext().getSeasonInfo().getSeasonId()
        slotIndex = 18
        offsetY = if (season == "winter") -42f else -10f
        stops = if (season == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f)
        forcedSlotIndex = 2
        slots = arrayOf(ItemSlotLayout.Slot(1))
        flipped = true
        paused = true
    }

    override fun checkEnabled(): Boolean = script.eventBus.hasEvent("fishing")

    override fun createTask(): Script = FishingBehavior(script.spineActor)
}
