package app.util

import kotlin.random.Random

/**
 * A span of values from start to end (a delay in ms, a speed, a coordinate) that random values
 * are drawn from.
 */
class DelayRange(
    @JvmField var start: Float,
    @JvmField var end: Float,
) {
    operator fun set(start: Float, end: Float) {
        this.start = start
        this.end = end
    }

    fun start(): Float = start

    fun end(): Float = end

    fun getMin(): Float = start

    fun getMax(): Float = end

    /**
     * A random value from start (inclusive) to end.
     */
    fun nextValue(): Float = start + Random.nextFloat() * (end - start)

    fun randomValue(): Float = nextValue()

    operator fun contains(value: Float): Boolean = value >= start && value <= end

    override fun toString(): String = "[$start, $end]"
}
