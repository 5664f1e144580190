package util

/**
 * Facing directions of actors as the scripts index them: 1 faces left (towards -x), 2 faces
 * right (towards +x); 3 and 4 are the vertical directions (away, towards the viewer).
 */
object DirectionUtil {
    const val LEFT = 1
    const val RIGHT = 2
    const val UP = 3
    const val DOWN = 4

    /** -1 for left, +1 for right; the vertical directions have no x sign. */
    fun sign(direction: Int): Float = when (direction) {
        LEFT -> -1f
        RIGHT -> 1f
        else -> 0f
    }

    fun directionSign(direction: Int): Float = sign(direction)

    fun toSign(direction: Int): Float = sign(direction)

    fun getSign(direction: Int): Float = sign(direction)

    fun getDeltaX(direction: Int): Float = sign(direction)

    fun directionFactor(direction: Int): Float = sign(direction)

    fun sideOf(direction: Int): Int = sign(direction).toInt()

    /** Left and right swap, up and down swap. */
    fun opposite(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        UP -> DOWN
        DOWN -> UP
        else -> direction
    }

    fun flip(direction: Int): Int = opposite(direction)

    fun reverse(direction: Int): Int = opposite(direction)

    fun mirror(direction: Int): Int = opposite(direction)

    fun mirrorIndex(direction: Int): Int = opposite(direction)

    fun flipDirectionIndex(direction: Int): Int = opposite(direction)

    fun nextDirection(direction: Int): Int = opposite(direction)

    /** The direction whose x sign matches the given value; 0 counts as right. */
    fun fromSign(sign: Float): Int = if (sign < 0f) LEFT else RIGHT

    fun fromSign(sign: Int): Int = fromSign(sign.toFloat())

    fun fromStep(step: Float): Int = fromSign(step)

    fun fromStep(step: Int): Int = fromSign(step.toFloat())

    fun indexFromX(x: Float): Int = fromSign(x)

    fun directionIndexFromDx(dx: Float): Int = fromSign(dx)

    /** A side picked as 1 or 2 is already a direction index. */
    fun toDirection(side: Int): Int = if (side == LEFT) LEFT else RIGHT

    fun isValidIndex(direction: Int): Boolean = direction in LEFT..DOWN

    fun isVertical(direction: Int): Boolean = direction == UP || direction == DOWN

    fun toName(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        UP -> "up"
        DOWN -> "down"
        else -> "none"
    }

    fun nameOf(direction: Int): String = toName(direction)

    /**
     * An actor's facing as the direction of an actor played beside it: both use the indices
     * 1..4, so a prop (the snowman) set from its builder faces the same way and their clips line up.
     */
    fun convert(direction: Int): Int = if (isValidIndex(direction)) direction else RIGHT

    /** A side to face, by its direction [index] (1 left, 2 right). */
    class Side(val index: Int)

    /**
     * The side a clip that looks the same either way is played to: left or right, drawn anew at
     * each read, so repeated exercises don't all face one way.
     */
    val current: Side
        get() = Side(if (kotlin.random.Random.nextBoolean()) LEFT else RIGHT)
}

fun directionSign(direction: Int): Float = DirectionUtil.sign(direction)

/** The index wrapped into 1..4. */
val Int.normalized4: Int
    get() = Math.floorMod(this - 1, 4) + 1
