package bench

import app.creature3.Creature
import app.creature.isSitting
import app.util.DelayRange
import landscape2.LandscapePart
import random.RandomSource

/**
 * A bench of a street scene: seatCount seats in a row, benchWidth wide, at depth benchZ. People
 * are sat on a free seat (findFreeSeat, then occupy) and get up again (release).
 */
open class Bench(name: String, val benchWidth: Float, val seatCount: Int) : LandscapePart(name) {
    /** The seats, in x order. */
    val items = ArrayList<BenchItem>()
    /** The bench's depth in the street (world z). */
    var benchZ = Float.NaN
    /** The seat height, the screen y sitters are put at (NaN: the depth decides it). */
    var benchY = Float.NaN
    /** Where the bench's x anchor lies along its width: 0 its left end, 0.5 its middle. */
    private var pivotRatio = 0f
    /** The bench's x in the scene (its anchor). */
    var benchX = 0f
        set(value) {
            field = value
            layoutSeats()
        }

    init {
        for (i in 0 until seatCount) {
            items.add(BenchItem(this, i))
        }
        layoutSeats()
    }

    fun setPivotRatio(value: Float) {
        pivotRatio = value
        layoutSeats()
    }

    /** Spreads the seats evenly over the bench's width, each at the middle of its share. */
    protected open fun layoutSeats() {
        animateDelayRange?.let { range ->
            val share = (range.end - range.start) / seatCount
            for (item in items) {
                item.x = range.start + share * (item.index + 0.5f)
            }
            return
        }
        val left = benchX - benchWidth * pivotRatio
        val share = benchWidth / seatCount
        for (item in items) {
            item.x = left + share * (item.index + 0.5f)
        }
    }

    /** A free seat picked at random, kept for [man] until he sits or gives it up; null when all are taken. */
    fun findFreeSeat(man: Creature): BenchItem? {
        val free = items.filter { it.isFree }
        if (free.isEmpty()) return null
        val seat = free[(free.size * RandomSource.nextFloat()).toInt().coerceAtMost(free.size - 1)]
        seat.reservedBy = man
        return seat
    }

    /** Sits the man the seat was kept for on it, facing the street. */
    fun occupy(seat: BenchItem) {
        val man = checkNotNull(seat.reservedBy) { "seat ${seat.index} of bench $name is not reserved" }
        seat.reservedBy = null
        seat.content = man
        man.body.isSitting = true
        man.moving = false
        man.setWorldX(seat.x)
        if (!benchZ.isNaN()) man.setWorldZ(benchZ)
        if (!benchY.isNaN()) man.setScreenY(benchY)
    }

    /** The sitter gets up; the seat is free again. */
    fun release(seat: BenchItem) {
        val man = seat.content ?: return
        seat.content = null
        if (!man.isDisposed) man.body.isSitting = false
    }

    fun findSeatOf(man: Creature): BenchItem? = items.firstOrNull { it.content === man || it.reservedBy === man }

    /** The bench's depth in the street, [benchZ], under the name the street areas use. */
    var directionX: Float
        get() = benchZ
        set(value) {
            benchZ = value
        }

    /** The seat height, [benchY], under the name the street areas use. */
    var positionZ: Float
        get() = benchY
        set(value) {
            benchY = value
        }

    /** The x span the seats are spread over (null: benchWidth around benchX, see [setPivotRatio]). */
    var animateDelayRange: DelayRange? = null
        set(value) {
            field = value
            layoutSeats()
        }
}
