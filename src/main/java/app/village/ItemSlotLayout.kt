package app.village

import graphics.math.Vec2
import kotlin.math.abs
import navigation.Grid
import util.directionSign
import util.normalized4
import village.MapLevel

/**
 * Target place of a [ScriptBase2]: either a free point or a navigation node with
 * offsets and the directions it may be approached from.
 */
open class ItemSlotLayout() {
    var state: MapLevel.LevelId = MapLevel.LevelId.UNDEF

    /** -1 = free position, >= 0 = fixed navigation-grid slot index. */
    var slotIndex: Int = -1

    /** X offset from [slotIndex] node position. */
    var offsetX: Float = 0f

    var offsetY: Float = 0f

    var startX: Float = 0f
        private set

    private var startY: Float = 0f

    /**
     * Offsets from the [slotIndex] node, one per direction.
     * Null = [offsetX] used in both directions.
     */
    var stops: Array<Float>? = null

    /** Non-zero = model must face a fixed direction (0 = free direction). */
    var forcedSlotIndex: Int = 0

    var slots: Array<Slot> = arrayOf(Slot(1), Slot(2))

    var flipped: Boolean = false

    var frozen: Boolean = false
        protected set

    var paused: Boolean = false

    /** The x a free position is centred on ([startX]). */
    val centerX: Float
        get() = startX

    constructor(slotIndex: Int) : this() {
        this.slotIndex = slotIndex
    }

    constructor(startX: Float, startY: Float) : this() {
        this.startX = startX
        this.startY = startY
    }

    /** A slot number with an optional value it accepts; 0 accepts any value. */
    class Slot(val slot: Int, private val mask: Int = 0) {
        fun accepts(v: Int): Boolean = mask == 0 || v == mask
    }

    /**
     * Computes the target world-X for [s] and the direction to approach it from.
     * If [forcedSlotIndex] is non-zero, that direction is used.
     */
    fun computeTarget(s: ScriptBase2): Pair<Float, Int> {
        val worldX = s.actor.worldX
        if (slotIndex == -1) {
            val targetX = startX
            // 2 means the target lies to the right (approached moving +X); 1 means it lies to the
            // left or the actor is already on it.
            return Pair(targetX, if (worldX < targetX) 2 else 1)
        }

        val grid = s.navGrid
        val nodeX = grid.getNode(slotIndex).pos.values[0]
        val stopOffsets = stops
        if (stopOffsets == null) {
            val targetX = nodeX + offsetX
            return Pair(targetX, if (worldX < targetX) 2 else 1)
        }

        if (forcedSlotIndex != 0) {
            val targetX = nodeX + getSlotOffset(forcedSlotIndex)
            return Pair(targetX, forcedSlotIndex)
        }

        // The nearer stop wins; stop 0 is approached with direction 1 and stop 1 with direction 2,
        // and a tie picks stop 1.
        val targetX1 = stopOffsets[0] + nodeX
        val targetX2 = nodeX + stopOffsets[1]
        return if (abs(worldX - targetX1) < abs(worldX - targetX2)) Pair(targetX1, 1) else Pair(targetX2, 2)
    }

    /**
     * Returns [offsetX], or in two-stop mode the stop offset for [direction]
     * (the forced direction if [direction] is not allowed).
     */
    fun getSlotOffset(direction: Int): Float {
        val stopOffsets = stops
        return if (stopOffsets == null) offsetX
        else stopOffsets[(if (isSlotAllowed(direction)) direction else forcedSlotIndex).normalized4 - 1]
    }

    /** True when the target lies ahead of [s] in its direction. */
    fun isApproaching(s: ScriptBase2): Boolean {
        val dir = s.directionIndex
        val targetX = getTargetX(s.navGrid, dir)
        val wx = s.actor.worldX

        // A target exactly at the actor's X counts as not approaching.
        return directionSign(dir) * (targetX - wx) > 0f
    }

    /** True when no direction is forced or [slot] is the forced one. */
    fun isSlotAllowed(slot: Int): Boolean =
        forcedSlotIndex == 0 || slot == forcedSlotIndex

    /** Returns the 2D target point for [s]. */
    fun getTargetPoint(s: ScriptBase2): Vec2 {
        return if (slotIndex == -1)
            Vec2(startX, getTargetY(s.navGrid))
        else
            Vec2(s.navGrid.getNode(slotIndex).pos.values[0] + getSlotOffset(s.directionIndex), getTargetY(s.navGrid))
    }

    /** Returns the target world-X. */
    fun getTargetX(nav: Grid, i: Int): Float =
        if (slotIndex == -1) startX else nav.getNode(slotIndex).pos.values[0] + getSlotOffset(i)

    /** Returns the target world-Y. */
    fun getTargetY(nav: Grid): Float =
        if (slotIndex == -1) startY else nav.getNode(slotIndex).pos.values[1] + offsetY

    companion object {
        /**
         * This assumes a grid slot; a free layout with slotIndex -1 must not be passed.
         */
        fun computeTargetX(s: ScriptBase2, target: ItemSlotLayout) =
            s.navGrid.getNode(target.slotIndex).pos.values[0] + target.getSlotOffset(s.directionIndex)
    }
}
