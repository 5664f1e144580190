/*
 * Shows four pumpkin actors while the holiday model reports entry 1 active and the sky is enabled,
 * and takes them away otherwise. On shallow attach, and on updates flagged allChanged or
 * dayChanged, updateVisibility compares the new state with active and acts only on a change. Each
 * actor is added both to the container and to items; removeItems walks that list to dispose them
 * and then clears it. Detaching while active disposes them as well.
 */
package app.city

import landscape4.UpdateDelta
import landscape4.LandscapeContext
import app.house.LandscapeHolidays
import landscape2.LandscapePart
import app.landscape.actors.PumpkinActor2
import kotlin.math.PI
import app.layers.RandomUtils

class DecorationPart : LandscapePart() {
    private var active = false
    private val items = ArrayList<PumpkinActor2>()

    private fun addDecorations() {
        val landscape = view.landscape
        // Only an AmericanaLandscape is accepted here; any other landscape makes the cast throw.
        landscape as AmericanaLandscape
        val projection = landscape.projector
        var item = createItem()
        item.screenX = 218 * viewScale
        // The random tilt of -10..10 degrees is turned into radians, so 10 becomes 10·π/180 ≈
        // 0.175.
        item.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180f).toFloat()
        // The depth is the projector's depth at screen y 1120·viewScale, plus 50·viewScale.
        item.worldZ = projection.computeDepth(1120 * viewScale) + viewScale * 50f
        item.y = item.y + viewScale * 25f
        item.scale = 1.2f
        addItem(item)

        item = createItem()
        item.screenX = 540 * viewScale
        item.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180f).toFloat()
        item.worldZ = projection.computeDepth(1139 * viewScale)
        item.scale = 1.2f
        addItem(item)

        item = createItem()
        item.screenX = 840 * viewScale
        item.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180f).toFloat()
        item.worldZ = projection.computeDepth(1130 * viewScale)
        item.scale = 0.9f
        addItem(item)

        item = createItem()
        item.screenX = 450 * viewScale
        item.rotation = (RandomUtils.randomFloat(-10f, 10f) * PI / 180f).toFloat()
        item.worldZ = projection.computeDepth(viewScale * 1250f)
        item.scale = 1.5f
        addItem(item)
    }

    private fun addItem(item: PumpkinActor2) {
        container.addChild(item)
        items.add(item)
    }

    private fun createItem(): PumpkinActor2 {
        val actor = PumpkinActor2(view)
        actor.zOrderUpdateEnabled = true
        return actor
    }

    private fun removeItems() {
        for(i in 0 until items.size) {
            items[i].dispose()
        }
        items.clear()
    }

    private fun updateVisibility() {
        val context = this.context
        val dayModel = context.dayModel
        val newActive = dayModel.isActive(1) && context.isSkyEnabled
        // Returning on an unchanged state keeps repeated updates from adding a second set of
        // actors.
        if (active == newActive) return
        active = newActive
        if (active) {
            addDecorations()
        } else removeItems()
    }

    override fun onDetach() {
        if (active) {
            active = false
            removeItems()
        }
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!delta.allChanged && !delta.dayChanged) return
        updateVisibility()
    }

    override fun onAttachShallow() {
        updateVisibility()
    }
}

/** The holidays the decorations follow (1 is Halloween). */
private val LandscapeContext.dayModel: LandscapeHolidays
    get() = LandscapeHolidays(this)

private val LandscapeContext.isSkyEnabled: Boolean
    get() = isSkyEnabled()
