/*
 * Sets up the backyard level. Its forward transition animation loops, it has walk points at grid
 * slots 11 and 15, and placeCharacter puts an arriving character just outside the node it arrives
 * at.
 */
package village

import app.village.ItemSlotLayout
import app.village.ScriptBase2
import util.DirectionUtil

class BackyardLevel(scale: Float) : MapLevel(MapLevel.LevelId.BACKYARD, scale) {
    private val toBenchAnim = MapLevel.TransitionAnim("walk/transition/0_backyard_to_0_bench", true)
    override val forwardAnim: MapLevel.TransitionAnim get() = toBenchAnim

    init {
        walkPoints = arrayOf(
            ItemSlotLayout(11).also {
                it.slots = arrayOf(ItemSlotLayout.Slot(4, 2))
            },
            ItemSlotLayout(15).also {
                it.slots = arrayOf(ItemSlotLayout.Slot(4, 1))
            }
        )
    }

    fun placeCharacter(s: ScriptBase2) {
        val arrivalSlotIndex = if (s.directionIndex == 1) 15 else 11
        val p = s.navGrid.getNode(arrivalSlotIndex).pos
        // With getSign 1 and width 40, the actor starts at node x − 70.
        s.actor.worldX = p.values[0] - DirectionUtil.getSign(s.directionIndex) * (30 + s.actor.width)
        s.actor.worldZ = p.values[1]
    }
}
