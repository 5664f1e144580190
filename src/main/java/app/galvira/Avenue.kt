package app.galvira

/**
 * A road that runs in depth, from the street it starts at (startZ) back to endZ. People walk on
 * it along the side to their right; the span is the avenue's width at its start and at its end.
 */
class Avenue(
    startX: Float,
    endX: Float,
    @JvmField var spanStart: Float,
    @JvmField var spanEnd: Float,
    startZ: Float,
    endZ: Float
) : StreetBase(startX, endX, endZ, startZ) {

    /** Places along the avenue, null while none are set. */
    @JvmField
    var locations: ArrayList<StreetLocation>? = null

    /** How far along the avenue depth [z] lies, 0 at startZ and 1 at endZ. */
    private fun ratioAt(z: Float): Float {
        if (endZ == startZ) {
            return 0f
        }
        return (z - startZ) / (endZ - startZ)
    }

    /**
     * The position along the avenue of depth [z], for costs between crossings: the depth itself.
     */
    fun getCoordinateAt(z: Float): Float = z

    /**
     * The x a walker uses at depth [z]: the middle of the avenue there, moved half the span to the
     * walker's right. Direction 3 walks towards larger z (towards the viewer, right is -x),
     * direction 4 towards smaller z.
     */
    fun interpolateX(z: Float, direction: Int): Float {
        val t = ratioAt(z)
        val middle = startX + (endX - startX) * t
        val span = spanStart + (spanEnd - spanStart) * t
        return if (direction == 3) middle - span / 2f else middle + span / 2f
    }
}
