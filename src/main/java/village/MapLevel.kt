/*
 * Base for the village map levels. Each level has an id in a fixed chain from ROAD to BACKYARD, a
 * walk range derived from the projector zoom at its scale, and optional transition animations.
 * VillageMap sets map and calls initWalkRange before the walk-range getters are used.
 */
package village

import app.village.ItemSlotLayout
import app.util.DelayRange
import landscape2.LandscapeView

abstract class MapLevel(val levelId: LevelId, val scale: Float) {
    open fun initWalkRange(landscapeView: LandscapeView) {
        // Projector zoom 2 gives a range of −300..200.
        val scaleX = 500f / landscapeView.projector.computeZoom(scale)
        val offsetX = -100f / landscapeView.projector.computeZoom(scale)
        walkRange = DelayRange(-scaleX + offsetX, scaleX + offsetX)
    }

    lateinit var map: VillageMap
    val previousLevel: MapLevel get() = map.getLevel(levelId.previous)
    open val forwardAnim: TransitionAnim? = null
    val nextLevel: MapLevel get() = map.getLevel(levelId.next)
    open val backwardAnim: TransitionAnim? = null
    lateinit var walkRange: DelayRange
    /**
     * Destination 2 walks start→end; any other destination walks end→start.
     */
    fun getWalkStart(dstLevelId: Int) = if (dstLevelId == 2) walkRange.start else walkRange.end
    fun getWalkEnd(dstLevelId: Int) = if (dstLevelId == 2) walkRange.end else walkRange.start
    class TransitionAnim(val animName: String, val loop: Boolean)

    enum class LevelId(private val index: Int) {
        ROAD(0),
        TREE(1),
        BENCH(2),
        BACKYARD(3),
        UNDEF(-1);

        private var walkPoints = arrayOf<ItemSlotLayout>()

        fun getAdjacent(travelDirection: Int): LevelId {
            // Direction 3 goes to next and 4 to previous; any other value fails this check.
            check(travelDirection == 3 || travelDirection == 4) { "Unexpected direction=$travelDirection" }
            return when(travelDirection) {
                3 -> next
                4 -> previous
                else -> throw IllegalStateException("Unexpected direction=$travelDirection")
            }
        }

        val previous: LevelId get() {
            // The order of entries gives the neighbours, so ROAD has no previous and BACKYARD has
            // no next.
            check(index > ROAD.index)
            return entries[index-1]
        }

        val next: LevelId get() {
            check(index < BACKYARD.index) { "No way up" }
            return entries[index+1]
        }
    }

    var walkPoints = arrayOf<ItemSlotLayout>()
    companion object LevelCompanion
}
