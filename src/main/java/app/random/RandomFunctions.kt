package app.random

import app.layers.RandomUtils
import app.util.DelayRange
import kotlin.random.Random

/**
 * The shared source of random numbers.
 */
object Randomizer {
    @JvmStatic
    fun nextDouble(): Double = Random.nextDouble()
}

/**
 * A whole number from from to to, both included.
 */
fun randomIntBetween(from: Int, to: Int): Int = Random.nextInt(from, to + 1)

/**
 * A number from from (included) to to.
 */
fun randomFloatBetween(from: Float, to: Float): Float = from + Random.nextFloat() * (to - from)

fun floatRandomInRange(range: DelayRange): Float = RandomUtils.randomFloatInRange(range)
