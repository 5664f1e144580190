/*
 * A mutable three-float vector that also serves as an RGB colour with channels in 0..1. The Int
 * constructor unpacks 0xRRGGBB, toRgb packs the channels back, and setLuminance rescales
 * brightness in place. add, subtract and multiplyScalar return new vectors, while set, the
 * setters, normalizeInPlace and setLuminance change this one. equals allows a 1e-6 tolerance, and
 * hashCode is constant to match it.
 */
package graphics.math

import kotlin.math.abs
import kotlin.math.sqrt

class Vec3 {

    /**
     * The live backing array; data and getValues return this same array.
     */
    @JvmField val values: FloatArray

    val data: FloatArray
        @JvmName("dataValue") get() = values

    constructor(value: Float) {
        this.values = FloatArray(3)
        this.values[0] = value
        this.values[1] = value
        this.values[2] = value
    }

    constructor(x: Float, y: Float, z: Float) {
        this.values = FloatArray(3)
        this.values[0] = x
        this.values[1] = y
        this.values[2] = z
    }

    /**
     * Copies only the first three elements, so arr needs at least three.
     */
    constructor(arr: FloatArray) {
        this.values = FloatArray(3)
        this.values[0] = arr[0]
        this.values[1] = arr[1]
        this.values[2] = arr[2]
    }

    /**
     * Bits above 24, such as an alpha byte, are ignored. For example, 0xFF8000 becomes (1, 128/255
     * ≈ 0.502, 0).
     */
    constructor(color: Int) {
        this.values = FloatArray(3)
        // channel bytes scaled by 1/255
        this.values[0] = ((color shr 16) and 0xff) * 0.003921569f
        this.values[1] = ((color shr 8) and 0xff) * 0.003921569f
        this.values[2] = (color and 0xff) * 0.003921569f
    }

    fun getValues() : FloatArray {
        return this.values
    }

    /**
     * The JvmName annotations give the accessors the JVM names xValue and setXValue, which keeps
     * them apart from the explicit getValues-style methods; y and z follow the same pattern.
     */
    @get:JvmName("xValue") @set:JvmName("setXValue")
    var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }

    @get:JvmName("yValue") @set:JvmName("setYValue")
    var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }

    @get:JvmName("zValue") @set:JvmName("setZValue")
    var z: Float
        get() = values[2]
        set(value) {
            values[2] = value
        }

    operator fun get(i: Int): Float = values[i]

    operator fun set(i: Int, value: Float) {
        values[i] = value
    }

    /**
     * Overwrites all three components in place, with no new allocation.
     */
    fun set(x: Float, y: Float, z: Float) {
        values[0] = x
        values[1] = y
        values[2] = z
    }

    fun add(v: Vec3): Vec3 = Vec3(values[0] + v.values[0], values[1] + v.values[1], values[2] + v.values[2])

    fun subtract(v: Vec3): Vec3 = Vec3(values[0] - v.values[0], values[1] - v.values[1], values[2] - v.values[2])

    fun multiplyScalar(s: Float): Vec3 = Vec3(values[0] * s, values[1] * s, values[2] * s)

    fun length(): Float {
        val (vX, vY, vZ) = values
        return sqrt(vX * vX + vY * vY + vZ * vZ)
    }

    /**
     * A zero vector gives NaN components.
     */
    fun normalizeInPlace() {
        val (vX, vY, vZ) = values
        val invMag = 1f/sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
        this.values[0] = vX * invMag
        this.values[1] = vY * invMag
        this.values[2] = vZ * invMag
    }

    /**
     * Luminance uses the Rec. 709 weights. Every channel is scaled by the same factor, so channel
     * ratios stay the same, and channels may go above 1. For example, grey (0.5, 0.5, 0.5) has
     * luminance 0.5, so a target of 0.25 gives s = 0.5 and a result of 0.25 in each channel.
     */
    fun setLuminance(newLuminance: Float) {
        val hdrWeights = Vec3(0.2126f, 0.7152f, 0.0722f)
        val luminance = this.getValues()[0] * hdrWeights.getValues()[0] + this.getValues()[1] * hdrWeights.getValues()[1] + this.getValues()[2] * hdrWeights.getValues()[2]

        // A black color has luminance zero and cannot be scaled, so it becomes a gray of the requested luminance.
        if (luminance == 0f) {
            this.values[0] = newLuminance
            this.values[1] = newLuminance
            this.values[2] = newLuminance
            return
        }
        val s = newLuminance/luminance
        this.values[0] = getValues()[0] * s
        this.values[1] = getValues()[1] * s
        this.values[2] = getValues()[2] * s
    }

    /**
     * toInt truncates before the clamp, so 0.999 becomes 254. The channels pack as r<<16 | g<<8 |
     * b, the same layout the Int constructor reads.
     */
    fun toRgb() : Int {
        val channelMax = 255
        // Each channel is clamped to the range 0..channelMax.
        val r = (channelMax * values[0]).toInt().coerceIn(0, channelMax)
        val g = (channelMax * values[1]).toInt().coerceIn(0, channelMax)
        val b = (channelMax * values[2]).toInt().coerceIn(0, channelMax)
        return b or (r shl 16 or (g shl 8))
    }

    /**
     * Components that differ by at most 1e-6 count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if(other == null || other !is Vec3) {
            return false
        }
        if(abs(this.values[0] - other.values[0]) > 1e-6f) {
            return false
        }
        if(abs(this.values[1] - other.values[1]) > 1e-6f) {
            return false
        }
        return !(abs(this.values[2] - other.values[2]) > 1e-6f)
    }

    override fun hashCode(): Int {
        // Only a constant hash stays consistent with the tolerant equals.
        return 0
    }

    override fun toString(): String {
        return "x:${getValues()[0]} y:${getValues()[1]} z:${getValues()[2]}"
    }
}
