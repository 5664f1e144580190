/*
 * Shared helpers on kotlin.random.Random for picking elements, weighted choices, ranged and curved
 * values and time-bucketed seeds. Many of them take a NaN ratio to mean "draw a fresh random
 * factor".
 */
package app.layers

import app.util.DelayRange
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.severe

object RandomUtils {
    /**
     * A random element of arr; arr must not be empty.
     */
    @JvmStatic
    fun <T> pick(arr: Array<T>): T = arr[Random.nextInt(arr.size)]

    /**
     * floor(r * size) with r in [0, 1) gives 0..size-1; an empty array yields 0, which
     * randomElement avoids by returning null first.
     */
    @JvmStatic
    fun randomIndexOf(arr: Array<*>): Int {
        return floor(Random.nextFloat() * arr.size).toInt()
    }

    /**
     * Throws IllegalStateException when the array is empty or the drawn slot holds null.
     */
    @JvmStatic
    fun <T : Any> requireRandomElement(arr: Array<T?>): T {
        return checkNotNull(randomElement(arr))
    }

    @JvmStatic
    fun <T> randomElement(arr: Array<T>): T? {
        if (arr.isEmpty()) return null
        val index = randomIndexOf(arr)
        return arr[index]
    }

    // Polar method; the normal sample is squeezed into [0, 1)
    @JvmStatic
    fun nextGaussian(): Float {
        var v1: Float
        var v2: Float
        var sum: Float
        do {
            v1 = Random.nextFloat() * 2.0f - 1.0f
            v2 = Random.nextFloat() * 2.0f - 1.0f
            sum = v1 * v1 + v2 * v2
        } while (sum == 0.0f || sum > 1.0f)

        val multiplier = sqrt(-2.0f * ln(sum) / sum)
        val normalValue = v1 * multiplier
        // Dividing by 6 and adding 0.5 maps -3..3 standard deviations onto 0..1, e.g. a normal
        // value of 1.2 gives 0.7; samples outside are redrawn by recursion.
        val scaledValue = normalValue / 6.0f + 0.5f

        return if (scaledValue < 0.0f || scaledValue >= 1.0f) {
            nextGaussian()
        } else {
            scaledValue
        }
    }

    @JvmStatic
    fun randomIntElement(arr: IntArray): Int {
        val index = randomIndexOfInts(arr)
        return arr[index]
    }

    private fun randomIndexOfInts(arr: IntArray): Int {
        return floor(Random.nextFloat() * arr.size).toInt()
    }

    @JvmStatic
    fun randomListIndex(list: List<*>): Int {
        return floor(Random.nextFloat() * list.size).toInt()
    }

    @JvmStatic
    fun randomListElement(list: List<Any?>): Any? {
        val index = randomListIndex(list)
        return list[index]
    }

    @JvmStatic
    fun weightedIndex(weights: FloatArray, totalWeight: Float = Float.NaN): Int {
        var total = totalWeight
        // A NaN total means the weights are summed here. Example: weights [1, 3] and target 2.0
        // take remaining to 1.0 and then -2.0, so index 1 is returned; the last index covers
        // rounding that leaves remaining above zero.
        if (total.isNaN()) {
            total = 0f
            for (weight in weights) {
                total += weight
            }
        }

        val target = Random.nextFloat() * total
        var remaining = target
        for (i in weights.indices) {
            remaining -= weights[i]
            if (remaining <= 0f) {
                return i
            }
        }

        return weights.size - 1
    }

    /**
     * From min to max, both included.
     */
    @JvmStatic
    fun randomInt(min: Int, max: Int): Int = Random.nextInt(min, max + 1)

    @JvmStatic
    fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    @JvmStatic
    fun randomFloatInRange(range: DelayRange, ratio: Float = Float.NaN): Float {
        val actualRatio = if (ratio.isNaN()) Random.nextFloat() else ratio
        return range.start() + actualRatio * (range.end() - range.start())
    }

    fun interpolate(start: Float, end: Float, a: Float = Float.NaN): Float {
        return lerp(start, end, a)
    }

    /**
     * Adding 1 to end before flooring makes both ends reachable: start 2, end 4 and a 0.99 give 2
     * + 0.99 * 3 = 4.97, floored to 4; randomIntInRange relies on this.
     */
    fun interpolateLong(start: Long, end: Long, a: Float = Float.NaN): Long {
        return floor(lerp(start.toFloat(), end + 1.0f, a)).toLong()
    }

    @JvmStatic
    fun lerp(x0: Float, x1: Float, a: Float = Float.NaN): Float {
        val factor = if (a.isNaN()) Random.nextFloat() else a
        return x0 + factor * (x1 - x0)
    }

    @JvmStatic
    fun lerpIntFloor(start: Int, end: Int, a: Float = Float.NaN): Int {
        return floor(lerp(start.toFloat(), end + 1.0f, a)).toInt()
    }

    @JvmStatic
    fun randomIntInRange(start: Int, end: Int): Int {
        return interpolateLong(start.toLong(), end.toLong()).toInt()
    }

    @JvmStatic
    fun randomLongInRange(range: DelayRange): Long {
        return interpolateLong(range.start().toLong(), range.end().toLong())
    }

    /**
     * Draws uniformly between start^(power+1) and end^(power+1), then takes the (power+1)-th root,
     * so density grows as x^power; for range 0..1 with power 1, a draw of 0.25 gives 0.5.
     */
    @JvmStatic
    fun randomPowerFloat(range: DelayRange, power: Float): Float {
        val random = Random.nextFloat()
        val exp = power + 1.0f
        val minValue = range.start().toDouble().pow(exp.toDouble()).toFloat()
        val maxValue = range.end().toDouble().pow(exp.toDouble()).toFloat()

        val curved = minValue + (maxValue - minValue) * random
        val reciprocalExp = 1.0f / exp

        return curved.toDouble().pow(reciprocalExp.toDouble()).toFloat()
    }

    /**
     * Each pair is a weight and an action; one action, chosen by WeightedPicker, runs.
     */
    fun runWeighted(vararg items: Pair<Float, () -> Unit>) {
        val picker = WeightedPicker(*items)
        val callback = picker.pick() as () -> Unit
        callback.invoke()
    }

    /**
     * Buckets the time of day: time mod 8.64E7 over 60000 gives minutes, which are floored into
     * intervalMinutes steps and divided by 1440. Example: 90,000,000 with 15-minute intervals
     * gives 60 minutes, bucket 4, seed about 0.0028.
     */
    @JvmStatic
    fun getMinuteIntervalSeed(time: Long, intervalMinutes: Float): Float {
        val dayFraction = time % 8.64E7f / 60000L
        val seed = (floor(dayFraction.toDouble() / intervalMinutes) / 1440.0f).toFloat()
        if (seed < 0f || seed > 1f) {
            severe("getMinuteIntervalSeed(), unexpected seed value, seed = $seed")
        }
        return seed
    }

    /**
     * Starts at a random slot and steps forward, wrapping past null slots, for up to size steps;
     * it then nulls the chosen slot so each string is taken once, and a list of only nulls returns
     * null.
     */
    fun takeRandomString(l: MutableList<String?>): String? {
        var i = randomListIndex(l)
        var s = l[i]
        for (attempt in 0 until l.size) {
            if (s == null) {
                i++
                i %= l.size
                s = l[i]
            }
        }
        l[i] = null
        return s
    }
}
