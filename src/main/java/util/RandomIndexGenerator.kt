package util

import kotlin.random.Random

/**
 * Draws random indices below a bound, none of them equal to one of the last [memory] draws while
 * the bound leaves another choice, so short runs of picks do not repeat.
 */
class RandomIndexGenerator(private val memory: Int, private val random: Random = Random.Default) {
    private val recent = ArrayDeque<Int>()

    fun next(bound: Int): Int {
        require(bound > 0) { "bound must be positive, bound=$bound" }
        val fresh = (0 until bound).filter { it !in recent }
        val index = if (fresh.isEmpty()) random.nextInt(bound) else fresh[random.nextInt(fresh.size)]
        recent.addLast(index)
        while (recent.size > memory) recent.removeFirst()
        return index
    }
}
