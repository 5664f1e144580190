package util

import kotlin.math.floor
import kotlin.math.sqrt

object Interpolation {

    /**
     * Maps value from [inMin, inMax] onto [outMin, outMax] linearly; outside the input range the
     * result stays at the nearer end of the output range.
     */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        var t = (value - inMin) / (inMax - inMin)
        if (t < 0f) t = 0f
        if (t > 1f) t = 1f
        return outMin + (outMax - outMin) * t
    }

    @JvmStatic
    fun mapRange(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(value, inMin, inMax, outMin, outMax)

    /**
     * A trapezoid over value: outLow up to rampStart, rising to outHigh at plateauStart, outHigh up
     * to plateauEnd, falling back to outLow at rampEnd and beyond.
     */
    @JvmStatic
    fun mapTrapezoid(value: Float, rampStart: Float, plateauStart: Float, plateauEnd: Float, rampEnd: Float, outLow: Float, outHigh: Float): Float {
        return if (value < plateauStart) map(value, rampStart, plateauStart, outLow, outHigh)
        else map(value, plateauEnd, rampEnd, outHigh, outLow)
    }

    @JvmStatic
    fun interpolate(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(value, inMin, inMax, outMin, outMax)

    @JvmStatic
    fun remap(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        map(value, inMin, inMax, outMin, outMax)

    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * The part after the whole number: 2.25 gives 0.25, -2.25 gives 0.75.
     */
    @JvmStatic
    fun fraction(value: Float): Float = value - floor(value)

    @JvmStatic
    val instance: Interpolation
        get() = this

    /**
     * The reminder schedule of the guides: a guide's remind counter grows on each launch it is
     * skipped and on each reminder the user followed; a reminder is due when the counter reaches
     * the next of REMIND_AT (each gap twice the last), and after the last of them no attempts are left.
     */
    private val REMIND_AT = intArrayOf(0, 1, 3, 7)

    @JvmStatic
    fun shouldRemind(counter: Int): Boolean = REMIND_AT.contains(counter)

    @JvmStatic
    fun hasMoreAttempts(counter: Int): Boolean = shouldRemind(counter)

    @JvmStatic
    fun shouldShow(counter: Int): Boolean = shouldRemind(counter)
}
