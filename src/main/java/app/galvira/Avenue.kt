package app.galvira

/**
 * A road that runs into depth: its centre line goes from [startX] at startZ to [endX] at endZ,
 * and its walking band widens from [spanStart] to [spanEnd] along the way. People on it walk on
 * the right-hand side of their direction: toward larger z (direction 3) on the larger-x side,
 * back (direction 4) on the smaller-x side. Crossings with streets are its [StreetLink] children.
 */
open class Avenue(
    startX: Float,
    endX: Float,
    @JvmField var spanStart: Float,
    @JvmField var spanEnd: Float,
    startY: Float,
    startZ: Float
) : StreetBase(startX, endX, startY, startZ) {

    /**
     * Places along the avenue that a crossing man may stand in; null when it has none.
     */
    @JvmField
    var locations: List<StreetLocation>? = null

    /**
     * Sets the places a crossing man may queue in.
     */
    fun setQueue(queue: List<StreetLocation>) {
        locations = queue
    }

    /**
     * Share of the way from startZ to endZ at depth [z]; an avenue with no depth counts as its
     * start.
     */
    private fun progressAt(z: Float): Float {
        if (endZ == startZ) return 0f
        return (z - startZ) / (endZ - startZ)
    }

    /**
     * The x of the centre line at depth [z]; for example startX 400, endX 410, z halfway gives
     * 405.
     */
    fun getCoordinateAt(z: Float): Float {
        return startX + (endX - startX) * progressAt(z)
    }

    /**
     * The x a man walking in [direction] keeps at depth [z]: the centre line moved half the band
     * to his side.
     */
    fun interpolateX(z: Float, direction: Int): Float {
        val f = progressAt(z)
        val halfSpan = (spanStart + (spanEnd - spanStart) * f) / 2f
        val side = if (direction == 3) 1f else -1f
        return getCoordinateAt(z) + side * halfSpan
    }

    fun screenXAt(z: Float, direction: Int): Float = interpolateX(z, direction)
}
