package village

import app.village.ItemSlotLayout

/**
 * The road level, the first of the map; it is left only toward the tree (3) from the road's node.
 */
class RoadLevel(scale: Float) : MapLevel(MapLevel.LevelId.ROAD, scale) {
    private val toTreeAnim = MapLevel.TransitionAnim("walk/transition/0_road_to_0_tree", true)

    override val backwardAnim: MapLevel.TransitionAnim get() = toTreeAnim

    init {
        walkPoints = arrayOf(
            ItemSlotLayout(5).also {
                it.slots = arrayOf(ItemSlotLayout.Slot(3))
            }
        )
    }
}
