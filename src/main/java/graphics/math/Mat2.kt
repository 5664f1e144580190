/*
 * A 2×2 float matrix held in a four-element array. Vec2.transform reads the array column by
 * column: entries 0–1 are the image of the x axis and entries 2–3 the image of the y axis. The
 * two-vector constructor fills it in that order. rotation builds a counter-clockwise turn. equals
 * compares each entry within 1e-6.
 */
package graphics.math

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class Mat2 {

    /**
     * The live backing array; data and getValues return this same array, so writing through them
     * changes the matrix.
     */
    @JvmField val values: FloatArray

    val data: FloatArray
        @JvmName("dataValue") get() = values

    constructor() {
        this.values = FloatArray(4)
    }

    constructor(value: Float) {
        this.values = FloatArray(4)
        this.values[0] = value
        this.values[1] = value
        this.values[2] = value
        this.values[3] = value
    }

    constructor(m00: Float, m01: Float, m10: Float, m11: Float) {
        this.values = FloatArray(4)
        this.values[0] = m00
        this.values[1] = m01
        this.values[2] = m10
        this.values[3] = m11
    }

    constructor(x: Vec2, y: Vec2) {
        this.values = FloatArray(4)
        this.values[0] = x.getComponent(0)
        this.values[1] = x.getComponent(1)
        this.values[2] = y.getComponent(0)
        this.values[3] = y.getComponent(1)
    }

    /**
     * Takes the first three entries from the vector and the fourth from value.
     */
    constructor(x: Vec3, value: Float) {
        this.values = FloatArray(4)
        this.values[0] = x.getValues()[0]
        this.values[1] = x.getValues()[1]
        this.values[2] = x.getValues()[2]
        this.values[3] = value
    }

    /**
     * Builds a new backing array, so later changes to either matrix do not affect the other.
     */
    fun copy(): Mat2 {
        return Mat2(
            getValues()[0],
            getValues()[1],
            getValues()[2],
            getValues()[3]
        )
    }

    fun getValues(): FloatArray {
        return this.values
    }

    /**
     * Entries that differ by at most 1e-6 count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if(other == null || other !is Mat2) {
            return false
        }
        if(abs(this.values[0] - other.values[0]) > 1e-6f) {
            return false
        }
        if(abs(this.values[1] - other.values[1]) > 1e-6f) {
            return false
        }
        if(abs(this.values[2] - other.values[2]) > 1e-6f) {
            return false
        }
        return !(abs(this.values[3] - other.values[3]) > 1e-6f)
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "x:${getValues()[0]} y:${getValues()[1]} z:${getValues()[2]} w:${getValues()[3]}"
    }

    companion object {
        /**
         * Degrees are converted to radians first. For example, 90° gives (0, 1, −1, 0), which maps
         * (1,0) to (0,1).
         */
        fun rotation(degrees: Float): Mat2 {
            val rotationRadians: Double = (degrees * 0.017453292f).toDouble()
            val s = sin(rotationRadians).toFloat()
            val c = cos(rotationRadians).toFloat()
            return Mat2(c, s, -s, c)
        }
    }
}
