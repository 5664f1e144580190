/*
 * Implements the random source by delegating each call to the calling thread's ThreadLocalRandom,
 * so threads share no generator state.
 */
package random.threadlocal

import random.AbstractRandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : AbstractRandomSource() {
    override fun nextIntInRange(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun nextLongBelow(bound: Long): Long {
        return ThreadLocalRandom.current().nextLong(bound)
    }

    override fun nextLongInRange(origin: Long, bound: Long): Long {
        return ThreadLocalRandom.current().nextLong(origin, bound)
    }

    /**
     * The instance belongs to the calling thread and should not be handed to others.
     */
    override fun asJavaRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
