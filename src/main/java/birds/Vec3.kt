/*
 * Holds a mutable 3D vector of floats: add, scale and normalize change this vector in place, while
 * copy and subtract return new ones.
 */
package birds

import kotlin.math.sqrt

class Vec3(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f) {
    fun add(vec: Vec3) {
        x += vec.x
        y += vec.y
        z += vec.z
    }

    fun copy(): Vec3 {
        return Vec3(x, y, z)
    }

    fun dot(vec: Vec3): Float {
        return x * vec.x  +  y * vec.y  +  z * vec.z;
    }

    fun length(): Float {
        return sqrt(x * x + y * y + z * z)
    }

    fun lengthSquared(): Float {
        return x * x + y * y + z * z
    }


    /**
     * A zero-length vector gets NaN components here, since 0f divided by 0f is NaN.
     */
    fun normalize() {
        val len = length()
        x /= len
        y /= len
        z /= len
    }

    fun scale(factor: Float) {
        x *= factor
        y *= factor
        z *= factor
    }

    fun subtract(vec: Vec3): Vec3 {
        return Vec3(x - vec.x, y - vec.y, z - vec.z)
    }

    override fun toString(): String {
        return "x=" + x + ", y=" + y + ", z=" + z
    }
}
