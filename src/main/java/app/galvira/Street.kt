/*
 * Adds random placement along a street. Each getter picks a point between the start and end value
 * by a random fraction: startZ 10, endZ 20 and fraction 0.25 give 12.5.
 */
package app.galvira

import random.RandomSource

open class Street(
    startX: Float,
    endX: Float,
    startY: Float,
    startZ: Float = Float.NaN
) : StreetBase(startX, endX, startY, startZ) {

    fun getInterpolatedX(): Float {
        return startX + (endX - startX) * RandomSource.nextFloat()
    }

    fun getInterpolatedZ(): Float {
        return startZ + (endZ - startZ) * RandomSource.nextFloat()
    }
}
