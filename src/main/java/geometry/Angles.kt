package geometry

import kotlin.math.PI

private const val TWO_PI = (2 * PI).toFloat()

/**
 * Equality of two floats in which NaN equals NaN, so an unset (NaN) value set to NaN again counts
 * as unchanged.
 */
fun Float.eq(other: Float): Boolean = this == other || (isNaN() && other.isNaN())

/**
 * Whether [angle] lies strictly inside the arc that runs from [from] to [to] (radians), going
 * towards smaller angles when [backwards] is set and towards larger ones otherwise.
 */
fun isBetweenAngles(from: Float, to: Float, angle: Float, backwards: Boolean): Boolean {
    val span = normalize(if (backwards) from - to else to - from)
    val offset = normalize(if (backwards) from - angle else angle - from)
    return offset > 0f && offset < span
}

private fun normalize(a: Float): Float = ((a % TWO_PI) + TWO_PI) % TWO_PI
