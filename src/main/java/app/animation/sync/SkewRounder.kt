package app.animation.sync

import kotlin.math.round

/**
 * Rounds skew angles (radians) to 1e-4, so values that differ only by float noise compare equal
 * and a zero skew stays zero.
 */
object SkewRounder {
    fun round(value: Float): Double = round(value * 10000.0) / 10000.0
}
