/*
 * Every draw goes through asJavaRandom, and the range helpers build on nextInt(bound) and
 * floorMod. Default forwards asJavaRandom and the three range helpers to one
 * ThreadLocalRandomSource. DefaultRandomSource forwards to Default, and the RandomSource(seed)
 * functions wrap their own java.util.Random.
 */
package random

import random.threadlocal.ThreadLocalRandomSource

/**
 * A source of random numbers. Default (also reached as shared, instance, random, generator) uses
 * the calling thread's generator; RandomSource(seed) gives a repeatable sequence.
 */
abstract class RandomSource {

    abstract fun asJavaRandom(): java.util.Random

    /**
     * until is excluded: from 3 and until 7 give 3 + nextInt(4), so 3 to 6. until must be above
     * from, or nextInt throws.
     */
    open fun nextIntInRange(from: Int, until: Int): Int {
        return from + asJavaRandom().nextInt(until - from)
    }

    open fun nextLongBelow(bound: Long): Long {
        // floorMod keeps the result from 0 up to bound even for a negative draw: -7 with bound 5
        // gives 3. A bound of 0 throws ArithmeticException.
        return Math.floorMod(asJavaRandom().nextLong(), bound)
    }

    open fun nextLongInRange(origin: Long, bound: Long): Long {
        // An origin of 10 and a bound of 15 give 10 plus 0 to 4.
        return origin + nextLongBelow(bound - origin)
    }

    fun nextInt(): Int = asJavaRandom().nextInt()

    fun nextInt(until: Int): Int = nextIntInRange(0, until)

    fun nextInt(from: Int, until: Int): Int = nextIntInRange(from, until)

    fun nextLong(): Long = asJavaRandom().nextLong()

    fun nextLong(until: Long): Long = nextLongBelow(until)

    fun nextLong(from: Long, until: Long): Long = nextLongInRange(from, until)

    fun nextFloat(): Float = asJavaRandom().nextFloat()

    fun nextDouble(): Double = asJavaRandom().nextDouble()

    fun nextBoolean(): Boolean = asJavaRandom().nextBoolean()

    fun next(): Double = nextDouble()

    fun getFloat(): Float = nextFloat()

    companion object Default : RandomSource() {
        // All of Default's draws go through this one instance.
        private val impl: RandomSource = ThreadLocalRandomSource()

        override fun asJavaRandom(): java.util.Random = impl.asJavaRandom()

        override fun nextIntInRange(from: Int, until: Int): Int = impl.nextIntInRange(from, until)

        override fun nextLongBelow(bound: Long): Long = impl.nextLongBelow(bound)

        override fun nextLongInRange(origin: Long, bound: Long): Long = impl.nextLongInRange(origin, bound)

        // These aliases and random() all return Default itself.
        @JvmStatic
        val shared: RandomSource
            get() = this

        @JvmStatic
        val instance: RandomSource
            get() = this

        @JvmStatic
        val random: RandomSource
            get() = this

        @JvmStatic
        val generator: RandomSource
            get() = this

        @JvmStatic
        fun random(): RandomSource = this
    }
}

abstract class AbstractRandomSource : RandomSource()

/**
 * The calling thread's generator.
 */
open class DefaultRandomSource : AbstractRandomSource() {
    override fun asJavaRandom(): java.util.Random = Default.asJavaRandom()
}

private class SeededRandomSource(private val random: java.util.Random) : AbstractRandomSource() {
    override fun asJavaRandom(): java.util.Random = random
}

/**
 * A source whose sequence is fixed by the seed.
 */
fun RandomSource(seed: Int): RandomSource = SeededRandomSource(java.util.Random(seed.toLong()))

/**
 * The Int overload widens the seed to Long, so RandomSource(5) and RandomSource(5L) draw the same
 * sequence.
 */
fun RandomSource(seed: Long): RandomSource = SeededRandomSource(java.util.Random(seed))
