package rs.lib.mp.math

/**
 * Two floats x, y over one array; equal when both components are.
 */
class Vector2(x: Float, y: Float) {
    val values = floatArrayOf(x, y)

    constructor(v: Float) : this(v, v)

    var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }

    var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }

    operator fun plus(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)

    operator fun minus(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

    operator fun times(v: Vector2): Vector2 = Vector2(x * v.x, y * v.y)

    operator fun times(s: Float): Vector2 = Vector2(x * s, y * s)

    override fun equals(other: Any?): Boolean {
        return other is Vector2 && values.contentEquals(other.values)
    }

    override fun hashCode(): Int = values.contentHashCode()

    override fun toString(): String = "($x, $y)"
}
