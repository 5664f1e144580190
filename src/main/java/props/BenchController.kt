package props

import landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject

/**
 * The bench in front of the village house (grid cell 34), where grandpa and grandma sit side by
 * side: each actor gets its own seat, given as an x offset from the cell.
 */
class BenchController(private val view: LandscapeView) {
    /**
     * Seat x offset of the actor: grandma (the actor named "grandma") takes the right seat,
     * everyone else the left one.
     */
    fun getSeatX(actor: DisplayObject): Float =
        if (actor.name == "grandma") GRANDMA_SEAT_X else GRANDPA_SEAT_X

    fun offsetFor(actor: DisplayObject): Float = getSeatX(actor)

    companion object {
        /** Placeholder seat offsets: the original seat table is not in the tree. */
        const val GRANDPA_SEAT_X = -40f
        const val GRANDMA_SEAT_X = 40f
    }
}
