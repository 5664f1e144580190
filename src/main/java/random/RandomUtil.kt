package random

import kotlin.random.Random
import kotlin.random.nextInt
import kotlin.random.nextLong
/** Draws from a span with the caller's own random source, so each script keeps its sequence. */
object RandomUtil {
    /** A long in interval, both ends included. */
    fun nextLong(random: Random, interval: LongRange): Long = random.nextLong(interval)

    /** An int in range, both ends included. */
    fun randomInRange(random: Random, range: IntRange): Int = random.nextInt(range)
}
