/*
 * Each component property reads and writes a slot of values, so a change through x..w shows in the
 * array a shader receives. The arithmetic operators always build a new vector and leave both
 * operands as they were.
 */
package rs.lib.mp.math

/**
 * Four floats x, y, z, w over one array (passed to shaders as a vec4); equal when all components
 * are.
 */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    val values = floatArrayOf(x, y, z, w)

    constructor(v: Float) : this(v, v, v, v)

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

    var z: Float
        get() = values[2]
        set(value) {
            values[2] = value
        }

    var w: Float
        get() = values[3]
        set(value) {
            values[3] = value
        }

    /**
     * The copy gets its own array, so later writes to either vector leave the other unchanged.
     */
    fun copy(): Vector4 = Vector4(x, y, z, w)

    operator fun plus(v: Vector4): Vector4 = Vector4(x + v.x, y + v.y, z + v.z, w + v.w)

    operator fun minus(v: Vector4): Vector4 = Vector4(x - v.x, y - v.y, z - v.z, w - v.w)

    /**
     * Component-wise rather than a dot product: (1, 2, 3, 4) * (2, 2, 2, 2) gives (2, 4, 6, 8).
     */
    operator fun times(v: Vector4): Vector4 = Vector4(x * v.x, y * v.y, z * v.z, w * v.w)

    operator fun times(s: Float): Vector4 = Vector4(x * s, y * s, z * s, w * s)

    override fun equals(other: Any?): Boolean {
        // Arrays are compared by float bits, so NaN equals NaN while 0f and -0f differ.
        return other is Vector4 && values.contentEquals(other.values)
    }

    override fun hashCode(): Int = values.contentHashCode()

    override fun toString(): String = "($x, $y, $z, $w)"
}
