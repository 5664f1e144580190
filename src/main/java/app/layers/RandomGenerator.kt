/*
 * Seeded generator for repeatable sequences. setSeed maps a fraction in [0, 1) to an integer
 * state, and setIntSeed stores it plus one so that a zero seed still starts a sequence. Each
 * nextFloat advances the Park-Miller state and divides it by Int.MAX_VALUE.
 */
package app.layers

import kotlin.math.floor
import kotlin.math.nextDown
import kotlin.random.Random
import rs.core.severe

class RandomGenerator(initialSeed: Float) {
    private var seed = 0f

    init {
        setSeed(initialSeed)
    }

    // Park-Miller step: seed * 16807 mod (2^31 - 1)
    private fun nextSeed(): Float {
        seed = (seed * 16807.0 % Int.MAX_VALUE).toFloat()
        // Rounding to Float can reach 2^31, so such a state is kept just below it.
        if (seed >= Int.MAX_VALUE.toFloat()) {
            seed = seed.nextDown()
        }
        return seed
    }

    /**
     * Example: after setSeed(0) the state is 1, so the first call returns 16807 / Int.MAX_VALUE,
     * about 0.0000078.
     */
    fun nextFloat(): Float {
        return nextSeed() / Int.MAX_VALUE
    }

    fun nextRandom(): Float {
        return nextFloat()
    }

    fun setIntSeed(seedValue: Float) {
        var value = seedValue
        if (value < 0.0f || value > 2.14748365E9f) {
            severe("RandomGenerator.setIntSeed(). Unexpected seed value. seed=" + value + ", seed is assigned random value")
            value = Random.nextFloat()
        }
        seed = value + 1.0f
    }

    fun setSeed(seedValue: Float) {
        var value = seedValue
        // A NaN seed, the default in RandomIndexPicker, quietly becomes a random fraction; other
        // out-of-range values are logged first.
        if (value.isNaN()) {
            value = Random.nextFloat()
        }
        if (value < 0.0f || value >= 1.0f) {
            severe("RandomGenerator.setSeed(). Unexpected seed value. seed=" + value + ", seed instanceof assigned random value")
            value = Random.nextFloat()
        }
        setIntSeed(floor(value * 2.14748365E9f).toInt().toFloat())
    }
}
