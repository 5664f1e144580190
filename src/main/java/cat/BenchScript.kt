/*
 * Target for the cat at the bench level: slot 34, two stops, and forced slot 1. When reached, it
 * runs CatProfileBehavior.
 */
package cat

import app.animal.TargetScriptAnimal
import script.Script
import app.village.ItemSlotLayout
import village.MapLevel

class BenchScript(script: CatBehavior) : TargetScriptAnimal(script, MapLevel.LevelId.BENCH) {
    init {
        slotIndex = 34
        offsetY = 40f
        stops = arrayOf(0f, 97.5f)
        forcedSlotIndex = 1
        slots = arrayOf(ItemSlotLayout.Slot(1), ItemSlotLayout.Slot(3))
        flipped = true
        paused = true
    }

    /**
     * Offered only while the event bus holds "grandma_bench", and createBenchScript checks the
     * same event.
     */
    override fun checkEnabled(): Boolean = script.eventBus.hasEvent("grandma_bench")

    override fun createTask(): Script = CatProfileBehavior(script.spineActor)
}
