/*
 * Mutable 3D float vector whose components start as NaN, with yz and xz read as new Vector2
 * objects. create() fills all three components, while createXZ() leaves y as NaN.
 */
package landscape2

import rs.lib.mp.math.Vector2
import kotlin.math.sqrt

class Vector3 {
    @JvmField
    var x = Float.NaN

    @JvmField
    var y = Float.NaN

    @JvmField
    var z = Float.NaN

    /**
     * Is not used. Is set to NaN
     */
    private var w = Float.NaN

    constructor()

    constructor(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }

    var yz: Vector2
        get() = Vector2(y, z)
        set(value) {
            y = value.x
            z = value.y
        }

    val xz: Vector2
        get() = Vector2(x, z)

    fun normalize() {
        // Divides in place by the Euclidean length: for example, (3, 0, 4) becomes (0.6, 0, 0.8).
        // A zero vector turns into NaN components.
        val length = sqrt(x * x + y * y + z * z)
        x /= length
        y /= length
        z /= length
    }

    companion object {
        fun create(x: Float, y: Float, z: Float): Vector3 {
            val v = Vector3()
            v.x = x
            v.y = y
            v.z = z
            return v
        }

        fun createXZ(x: Float, z: Float): Vector3 {
            val v = Vector3()
            v.x = x
            v.z = z
            return v
        }
    }
}
