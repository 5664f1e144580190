/*
 * Maps a horizontal position within [start, end] to a time between startPoint and endPoint by
 * linear interpolation, rounded to hundredths of the span.
 */
package timeranges

import radar.tile.RadarTimestamp
import kotlin.math.roundToInt

class TimeRange() {
    var start = 0f
    var end = 0f
    var startPoint: RadarTimestamp? = null
    var endPoint: RadarTimestamp? = null

    /**
     * Example: start 0, end 200 and x 50 give delta 0.25 and i 25, so the result is t0 + 25 * (tn
     * - t0) / 100, with integer division. Both points must be set, or error throws
     * IllegalStateException.
     */
    fun timeAt(x: Float): Long {
        val delta = (x - start) / (end - start)
        val i = (delta * 100f).roundToInt()
        val t0 = startPoint ?: error("Required value was null.")
        val tn = endPoint ?: error("Required value was null.")
        return t0.epochMillis + i * (tn.epochMillis - t0.epochMillis) / 100L
    }

    /**
     * True if either end lies inside this range, so an interval that fully covers the range with
     * neither end inside gives false.
     */
    fun overlaps(x: Float, x2: Float): Boolean {
        return TimeRange.contains(x, start, end) || TimeRange.contains(x2, start, end)
    }

    override fun toString(): String {
        return "[$start, $end, ${startPoint?.label}, ${endPoint?.label}]"
    }

    companion object RangeCompanion {
        /**
         * Both bounds are inclusive.
         */
        fun contains(x: Float, start: Float, end: Float): Boolean {
            return (start <= x && x <= end)
        }
    }
}
