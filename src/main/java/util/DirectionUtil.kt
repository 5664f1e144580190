package util

/**
 * Direction indexes of actors: 1 faces left (towards smaller x), 2 faces right.
 */
object DirectionUtil {
    const val LEFT = 1
    const val RIGHT = 2

    /**
     * -1 for left, 1 for right.
     */
    @JvmStatic
    fun sign(direction: Int): Float = if (direction == LEFT) -1f else 1f

    @JvmStatic
    fun directionSign(direction: Int): Float = sign(direction)

    @JvmStatic
    fun toSign(direction: Int): Float = sign(direction)

    @JvmStatic
    fun getSign(direction: Int): Float = sign(direction)

    @JvmStatic
    fun opposite(direction: Int): Int = if (direction == LEFT) RIGHT else LEFT

    @JvmStatic
    fun flip(direction: Int): Int = opposite(direction)

    @JvmStatic
    fun reverse(direction: Int): Int = opposite(direction)

    @JvmStatic
    fun mirrorIndex(direction: Int): Int = opposite(direction)

    @JvmStatic
    fun isValidIndex(direction: Int): Boolean = direction == LEFT || direction == RIGHT

    /**
     * The direction of a movement along x: left when x is negative.
     */
    @JvmStatic
    fun indexFromX(x: Float): Int = if (x < 0f) LEFT else RIGHT
}
