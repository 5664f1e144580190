package app.cyvimex

/**
 * A stretch of ground the walking horses keep to (landscape units, before the view scale). The
 * landscape sets it under the names on the left, the horse parts read it under the names on the
 * right.
 */
class HorseArea {
    /** Left end of the area. */
    var minX = 0f

    /** Right end of the area. */
    var maxX = 0f

    /** The ground line the horses walk on. */
    var startY = 0f

    /** Horses walk in and out at the left end; otherwise they turn there. */
    var isFlipped = false

    /** Horses walk in and out at the right end as well; otherwise they turn there. */
    var isMirrored = false

    /** How many horses have been placed in the area. */
    var reservedCount = 0
        private set

    val leftBound: Float
        get() = minX
    val rightBound: Float
        get() = maxX
    val startX: Float
        get() = minX
    val endX: Float
        get() = maxX
    val normalizedY: Float
        get() = startY
    val fixedSide: Boolean
        get() = isFlipped
    val bothSides: Boolean
        get() = isMirrored

    fun reserve() {
        reservedCount++
    }
}
