package village

import app.village.ItemSlotLayout

/**
 * The level by the tree, between the bench and the road; it is left toward the bench (3) or
 * toward the road (4) from the tree's node.
 */
class TreeLevel(scale: Float) : MapLevel(MapLevel.LevelId.TREE, scale) {
    private val toRoadAnim = MapLevel.TransitionAnim("walk/transition/0_tree_to_0_road", true)
    private val toBenchAnim = MapLevel.TransitionAnim("walk/transition/0_tree_to_0_bench", false)

    override val forwardAnim: MapLevel.TransitionAnim get() = toRoadAnim
    override val backwardAnim: MapLevel.TransitionAnim get() = toBenchAnim

    init {
        walkPoints = arrayOf(
            ItemSlotLayout(8).also {
                it.slots = arrayOf(ItemSlotLayout.Slot(3), ItemSlotLayout.Slot(4))
            }
        )
    }
}
