package rs.lib.mp.math

import graphics.math.Mat2

/**
 * A two-component vector with the arithmetic of a shader's vec2; a vector times a matrix is the
 * row vector times the column-major matrix.
 */
class Vector2(x: Float, y: Float) {
    @JvmField
    val values = floatArrayOf(x, y)

    constructor(value: Float) : this(value, value)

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

    operator fun times(s: Float): Vector2 = Vector2(x * s, y * s)

    operator fun times(m: Mat2): Vector2 {
        val a = m.values
        return Vector2(x * a[0] + y * a[1], x * a[2] + y * a[3])
    }

    operator fun minus(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

    override fun equals(other: Any?): Boolean = other is Vector2 && x == other.x && y == other.y

    override fun hashCode(): Int = values.contentHashCode()

    override fun toString(): String = "($x, $y)"
}
