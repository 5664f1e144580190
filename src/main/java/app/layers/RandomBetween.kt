package app.layers

import app.util.DelayRange
import kotlin.random.Random

/**
 * A random float from [from] (inclusive) to [to].
 */
fun randomFloatBetween(from: Float, to: Float): Float = from + Random.nextFloat() * (to - from)

/**
 * A random int from [from] to [to], both inclusive.
 */
fun randomIntBetween(from: Int, to: Int): Int = Random.nextInt(from, to + 1)

/**
 * A random value of the range, from its start to its end.
 */
fun floatRandomInRange(range: DelayRange): Float = range.nextValue()

/**
 * A random float from [from] (inclusive) to [to], as [randomFloatBetween].
 */
fun randomFloat(from: Float, to: Float): Float = randomFloatBetween(from, to)

/**
 * A random value of the range, as [floatRandomInRange].
 */
fun randomFloatInRange(range: DelayRange): Float = range.nextValue()

/**
 * A random whole value of the range (a delay in ms), from its start to its end.
 */
fun randomLongInRange(range: DelayRange): Long = range.nextValue().toLong()
