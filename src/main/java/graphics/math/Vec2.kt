/*
 * A mutable 2D float vector over a two-element array. Most arithmetic, including the operator
 * overloads, returns a new Vec2. clampLength, setLengthInPlace, normalizeInPlace, set and the
 * setters change this vector in place. Many properties and methods expose the same backing array
 * under different names. randomVector draws a random point inside a disc, using RandomSource.
 */
package graphics.math

import random.RandomSource
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Vec2 {

    /**
     * The one backing array: data, coords, v, components, coords(), values(), getData() and
     * getValues() all return it, so a write through any of them changes this vector.
     */
    @JvmField val values: FloatArray

    companion object {
        /**
         * Picks a random angle in 0..360 degrees and rotates a vector of length √u·magnitude by
         * it. The local magnitude shadows the parameter and holds the scaled radius.
         */
        fun randomVector(magnitude: Float): Vec2 {
            val random = RandomSource
            val rotation = random.nextFloat() * 360f
            // square root keeps the points evenly spread over the disc
            val rootR = sqrt(random.nextFloat())
            val magnitude = rootR * magnitude
            return Vec2(magnitude, 0f).rotateDegrees(rotation)
        }
    }
    constructor(value: Float) {
        this.values = FloatArray(2)
        this.values[0] = value
        this.values[1] = value
    }

    constructor(x: Float, y: Float) {
        this.values = FloatArray(2)
        this.values[0] = x
        this.values[1] = y
    }

    constructor(x: Int, y: Int) {
        this.values = FloatArray(2)
        this.values[0] = x.toFloat()
        this.values[1] = y.toFloat()
    }

    constructor(vec: Vec2) {
        this.values = FloatArray(2)
        this.values[0] = vec.getValues()[0]
        this.values[1] = vec.getValues()[1]
    }

    /**
     * Reads only the first two elements, so arr needs at least two.
     */
    constructor(arr: FloatArray) {
        this.values = FloatArray(2)
        this.values[0] = arr[0]
        this.values[1] = arr[1]
    }

    constructor() {
        this.values = FloatArray(2)
    }

    fun copy(): Vec2 {
        return Vec2(this)
    }

    fun multiplyScalar(v: Float) : Vec2 {
        return Vec2(this.getValues()[0] * v, this.getValues()[1] * v)
    }

    fun divide(v: Float) : Vec2 {
        return Vec2(this.getValues()[0] / v, this.getValues()[1] / v)
    }

    fun multiplyComponents(v: Vec2) : Vec2 {
        return Vec2(this.getValues()[0] * v.getValues()[0],
            this.getValues()[1] * v.getValues()[1])
    }

    /**
     * n must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException.
     */
    fun getComponent(n: Int) : Float {
        return this.getValues()[n]
    }

    /**
     * Other names of the backing array, as callers read it.
     */
    val data: FloatArray
        @JvmName("dataValue") get() = values

    val coords: FloatArray
        get() = values

    val v: FloatArray
        get() = values

    val components: FloatArray
        get() = values

    fun coords(): FloatArray {
        return values
    }

    fun values(): FloatArray {
        return values
    }

    fun getData(): FloatArray {
        return values
    }

    /**
     * The JvmName renames keep the x and y accessors from clashing on the JVM with the explicit
     * getX() and getY() methods.
     */
    var x: Float
        @JvmName("xValue") get() = values[0]
        @JvmName("setXValue") set(value) {
            values[0] = value
        }

    var y: Float
        @JvmName("yValue") get() = values[1]
        @JvmName("setYValue") set(value) {
            values[1] = value
        }

    fun negated(): Vec2 {
        return negate()
    }

    fun getX() : Float {
        return this.getValues()[0]
    }

    fun getY() : Float {
        return this.getValues()[1]
    }

    fun isFinite() : Boolean {
        return values[0].isFinite() && values[1].isFinite()
    }

    /**
     * A zero vector gives NaN components, since its inverse length is infinite; normalizedOrZero
     * handles that case.
     */
    fun normalized() : Vec2 {
        val invMag = 1f/sqrt(this.getValues()[0] * this.getValues()[0] + this.getValues()[1] * this.getValues()[1])
        return Vec2(invMag * this.values[0], invMag * this.values[1])
    }

    /**
     * Compares squared lengths, so the square root is taken only when scaling is needed. For (3,4)
     * with maxLength 2.5, the scale is 0.5 and the result is (1.5, 2).
     */
    fun clampLength(maxLength: Float) {
        val sqLen = this.getValues()[0] * this.getValues()[0] + this.getValues()[1] * this.getValues()[1]
        if(sqLen > maxLength * maxLength) {
            val (vX, vY) = this.values
            val scale = maxLength / sqrt(sqLen)
            this.values[0] = vX * scale
            this.values[1] = vY * scale
        }
    }

    /**
     * Keeps the direction and sets the length to k; a negative k also reverses the direction.
     */
    fun setLengthInPlace(k: Float) {
        val (vX, vY) = this.values
        val scale = k / sqrt(this.getValues()[0] * this.getValues()[0] + this.getValues()[1] * this.getValues()[1])
        this.values[0] = vX * scale
        this.values[1] = vY * scale
    }

    fun normalizeInPlace() {
        val (vX, vY) = this.values
        val invNorm = 1.0f / sqrt(this.getValues()[0] * this.getValues()[0] + this.getValues()[1] * this.getValues()[1])
        this.values[0] = invNorm * vX
        this.values[1] = invNorm * vY
    }

    fun subtractScalar(s: Float): Vec2 {
        val (vX, vY) = this.values
        return Vec2(vX - s, vY - s)
    }

    fun subtract(v: Vec2) : Vec2 {
        return Vec2(this.values[0] - v.values[0], this.values[1] - v.values[1])
    }

    fun addScalar(s: Float): Vec2 {
        val (vX, vY) = this.values
        return Vec2(vX + s, vY + s)
    }

    fun add(v: Vec2) : Vec2 {
        return Vec2(this.values[0] + v.values[0], this.values[1] + v.values[1])
    }

    /**
     * The cutoff on the squared length is 1e-6, so vectors shorter than 0.001 return (0,0).
     */
    fun normalizedOrZero() : Vec2 {
        val squared = this.getValues()[0] * this.getValues()[0] + this.getValues()[1] * this.getValues()[1]
        if(squared < 0.000001f) {
            return Vec2()
        }
        val invMag = 1f/sqrt(squared)
        return Vec2(invMag * this.values[0], invMag * this.values[1])
    }

    /**
     * Computes the column combination x·(m0, m1) + y·(m2, m3), matching the layout Mat2.rotation
     * builds.
     */
    fun transform(mat: Mat2) : Vec2 {
        return Vec2(mat.getValues()[0] * this.getValues()[0] + mat.getValues()[2] * this.getValues()[1],
            mat.getValues()[1] * this.getValues()[0] + mat.getValues()[3] * this.getValues()[1]
        )
    }

    fun negate(): Vec2 {
        return Vec2(-this.values[0], -this.values[1])
    }

    fun scale(s: Float): Vec2 {
        return Vec2(this.values[0] * s, this.values[1] * s)
    }

    /**
     * Rotates counter-clockwise on a copy, so this vector is unchanged. vX and vY hold the
     * originals because copy.values[0] is overwritten before values[1] is computed.
     */
    fun rotateDegrees(degrees: Float) : Vec2 {
        val copy = copy()
        val (vX, vY) = copy.values
        val radians = degrees * 0.017453292f
        val s = sin(radians)
        val c = cos(radians)
        copy.values[0] = vX * c - vY * s
        copy.values[1] = vX * s + vY * c
        return copy
    }

    fun rotateRadians(radians: Float) : Vec2 {
        val copy = copy()
        val (vX, vY) = copy.values
        val s = sin(radians)
        val c = cos(radians)
        copy.values[0] = vX * c - vY * s
        copy.values[1] = vX * s + vY * c
        return copy
    }

    fun getValues() : FloatArray {
        return this.values
    }

    fun set(vec: Vec2) {
        this.values[0] = vec.values[0]
        this.values[1] = vec.values[1]
    }

    val magnitudeSqr: Float
        get() = values[0] * values[0] + values[1] * values[1]

    fun length(): Float = sqrt(magnitudeSqr)

    fun dot(v: Vec2): Float = values[0] * v.values[0] + values[1] * v.values[1]

    /**
     * The index operators read and write the backing array directly, with no bounds check beyond
     * the array's own.
     */
    operator fun get(i: Int): Float = values[i]

    operator fun set(i: Int, value: Float) {
        values[i] = value
    }

    operator fun plus(v: Vec2): Vec2 = add(v)

    operator fun minus(v: Vec2): Vec2 = subtract(v)

    operator fun times(s: Float): Vec2 = multiplyScalar(s)

    /**
     * Multiplies component by component; it is not the dot product, which is dot().
     */
    operator fun times(v: Vec2): Vec2 = multiplyComponents(v)

    operator fun div(s: Float): Vec2 = divide(s)

    operator fun unaryMinus(): Vec2 = negate()

    /**
     * Components that differ by at most 1e-6 count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if(other == null || other !is Vec2) {
            return false
        }
        if(abs(this.values[0] - other.values[0]) > 1e-6f) {
            return false
        }
        return !(abs(this.values[1] - other.values[1]) > 1e-6f)
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    override fun toString(): String {
        return "x:${getValues()[0]} y:${getValues()[1]}"
    }
}
