package rs.lib.mp.math

/**
 * A four-component vector with the arithmetic of a shader's vec4.
 */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    @JvmField
    val values = floatArrayOf(x, y, z, w)

    constructor(value: Float) : this(value, value, value, value)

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

    fun copy(): Vector4 = Vector4(x, y, z, w)

    operator fun times(v: Vector4): Vector4 = Vector4(x * v.x, y * v.y, z * v.z, w * v.w)

    override fun equals(other: Any?): Boolean = other is Vector4 && values.contentEquals(other.values)

    override fun hashCode(): Int = values.contentHashCode()

    override fun toString(): String = "($x, $y, $z, $w)"
}
