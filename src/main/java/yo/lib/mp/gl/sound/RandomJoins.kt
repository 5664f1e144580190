package yo.lib.mp.gl.sound

import app.layers.RandomUtils
import kotlin.random.Random

// The forms the sound players call RandomUtils in.

/** The random source the players interpolate with: RandomUtils itself. */
internal val RandomUtils.generator: RandomUtils
    get() = this

/** A random factor in [0, 1) for one pick. */
internal fun RandomUtils.bias(): Float = Random.nextFloat()

/** An int in min..max (both included) picked by the factor: 0 gives min, just under 1 gives max. */
internal fun RandomUtils.randomInt(min: Int, max: Int, factor: Float): Int = lerpIntFloor(min, max, factor)
