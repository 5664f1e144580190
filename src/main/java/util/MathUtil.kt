package util

import kotlin.random.Random

object MathUtil {
    @JvmStatic
    fun min(a: Float, b: Float): Float = if (a < b) a else b

    @JvmStatic
    fun min(a: Int, b: Int): Int = if (a < b) a else b

    @JvmStatic
    fun max(a: Float, b: Float): Float = if (a > b) a else b

    @JvmStatic
    fun max(a: Int, b: Int): Int = if (a > b) a else b

    @JvmStatic
    fun max(a: Long, b: Long): Long = if (a > b) a else b

    @JvmStatic
    fun minLong(a: Long, b: Long): Long = if (a < b) a else b

    @JvmStatic
    fun coerceAtLeast(min: Float, value: Float): Float = if (value < min) min else value

    @JvmStatic
    fun round(value: Float): Float = kotlin.math.round(value)

    /**
     * Rounds to the nearest multiple of step.
     */
    @JvmStatic
    fun roundToStep(value: Float, step: Float): Float = kotlin.math.round(value / step) * step

    /**
     * Rounds down to a multiple of step: the start of the step that holds value (with step 12, the
     * half-day an hour falls in).
     */
    @JvmStatic
    fun alignToStep(value: Int, step: Int): Int = value / step * step

    /**
     * Remainder that is never negative, for wrapping into 0 until m.
     */
    @JvmStatic
    fun floatMod(value: Float, m: Float): Float = ((value % m) + m) % m

    /**
     * Maps value from the range a..b onto 0..1 (no clamping).
     */
    @JvmStatic
    fun ratio(value: Float, a: Float, b: Float): Float = (value - a) / (b - a)

    /**
     * From 0 to value by t, with t clamped to 0..1.
     */
    @JvmStatic
    fun interpolate(value: Float, t: Float): Float = value * t.coerceIn(0f, 1f)

    @JvmStatic
    fun scale(value: Float, factor: Float): Float = value * factor

    @JvmStatic
    fun multiply(value: Float, factor: Float): Float = value * factor

    /**
     * A random integer from min to max, both included.
     */
    @JvmStatic
    fun intBetween(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    @JvmStatic
    fun toRadians(degrees: Double): Double = Math.toRadians(degrees)

    @JvmStatic
    fun toDegrees(radians: Double): Double = Math.toDegrees(radians)
}
