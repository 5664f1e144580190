/*
 * Tracks the lowest and the highest sample, each with its time, and can shift both times by an
 * offset.
 */
package app.weather

import app.time.TimeUtils
import app.time.TimeValue

class MinMaxTracker(var min: TimeValue?, var max: TimeValue?) {

    /**
     * NaN samples are ignored. The first sample creates both ends as separate TimeValue objects.
     * Later samples update them in place only on a strictly lower or higher value, so a tie keeps
     * the earlier time.
     */
    fun addSample(time: Long, value: Float) {
        if (value.isNaN()) return

        when {
            min != null -> {
                val min = min!!
                if (value < min.number) {
                    min.time = time
                    min.number = value
                }
            }

            else -> min = TimeValue(time, value)
        }

        when {
            max != null -> {
                val max = max!!
                if (value > max.number) {
                    max.time = time
                    max.number = value
                }
            }

            else -> max = TimeValue(time, value)
        }
    }

    fun convertValues(f: Float) {
        min?.let { it.time = TimeUtils.applyOffset(it.time, f) }
        // If min and max are one shared instance, the offset is applied only once, guarding against
        // shifting a shared instance twice.
        if (max !== min) {
            max?.let { it.time = TimeUtils.applyOffset(it.time, f) }
        }
    }

    override fun toString(): String {
        return "min...\n" + min + "\n" + "max....\n" + max
    }
}
