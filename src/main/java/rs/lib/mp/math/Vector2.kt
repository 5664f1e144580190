package rs.lib.mp.math

import graphics.math.Mat2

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

    /** The row vector times the column-major matrix, as a shader's vec2 * mat2. */
    operator fun times(m: Mat2): Vector2 {
        val a = m.values
        return Vector2(x * a[0] + y * a[1], x * a[2] + y * a[3])
    }

    override fun equals(other: Any?): Boolean {
        return other is Vector2 && values.contentEquals(other.values)
    }

    override fun hashCode(): Int = values.contentHashCode()

    override fun toString(): String = "($x, $y)"
}
