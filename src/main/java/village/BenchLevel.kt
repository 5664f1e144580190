/*
 * Sets up the bench level. The transition to the backyard loops and the one to the tree does not.
 * It has three walk points, two on node 9 (one shifted by 90), and the walk range gets a limit of
 * 400.
 */
package village

import app.village.ItemSlotLayout
import landscape2.LandscapeView

class BenchLevel(scale: Float) : MapLevel(MapLevel.LevelId.BENCH, scale) {

    private val toBackyardAnim = MapLevel.TransitionAnim("walk/transition/0_bench_to_0_backyard", true)
    private val toTreeAnim = MapLevel.TransitionAnim("walk/transition/0_bench_to_0_tree", false)

    override val backwardAnim: MapLevel.TransitionAnim get() = toBackyardAnim
    override val forwardAnim: MapLevel.TransitionAnim get() = toTreeAnim

    init {
        walkPoints = arrayOf(
            ItemSlotLayout(9).also {
                it.slots = arrayOf(ItemSlotLayout.Slot(3, 1))
            },
            ItemSlotLayout(9).also {
                // Same node as the first layout, shifted sideways by 90.
                it.offsetX = 90f
                it.slots = arrayOf(ItemSlotLayout.Slot(4, 1))
            },
            ItemSlotLayout(2).also {
                it.slots = arrayOf(ItemSlotLayout.Slot(3, 2))
            },
        )
    }

    companion object {
        val BASE_SCALE = 1000f
    }

    override fun initWalkRange(landscapeView: LandscapeView) {
        super.initWalkRange(landscapeView)
        // Runs after the default range has been computed from the level's scale, so the limit is
        // applied to that range.
        walkRange.setLimit(400f)
    }
}
