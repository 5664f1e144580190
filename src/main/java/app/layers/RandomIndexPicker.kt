/*
 * Draws random indices from 0 until capacity while holding recent ones out of the pool. Each pick
 * moves a value from pool to picked, and once picked reaches maxIndex the oldest entry goes back.
 * Example with capacity 10 and maxIndex 3: after a, b and c are drawn, a returns, so each value
 * sits out the next two picks.
 */
package app.layers

import kotlin.math.floor

class RandomIndexPicker(
    private val capacity: Int,
    maxIndex: Int = -1,
    roundSize: Int = -1,
    seed: Float = Float.NaN
) {
    private var maxIndex = if (maxIndex != -1 && maxIndex <= capacity) maxIndex else capacity
    /**
     * roundSize is kept only when it exceeds maxIndex; the first round then holds that many before
     * releasing the oldest down to maxIndex - 1, e.g. roundSize 5 and maxIndex 3 return three.
     */
    private var roundSize = if (this.maxIndex != -1 && roundSize <= this.maxIndex) -1 else roundSize
    private lateinit var pool: MutableList<Int>
    private val picked: MutableList<Int> = mutableListOf()
    private var first = true
    private val random = RandomGenerator(seed)

    init {
        refillPool()
    }

    private fun refillPool() {
        pool = MutableList(capacity) { index -> index }
    }

    fun next(): Int {
        if (capacity == -1) {
            return -1
        }
        val randomBits = random.nextFloat()
        val index = floor(pool.size * randomBits).toInt()
        val value = pool[index]
        var condition = maxIndex
        if (first && roundSize != -1) {
            condition = roundSize
        }
        if (condition != -1) {
            pool.removeAt(index)
            picked.add(value)
            if (picked.size >= condition) {
                if (first) {
                    while (picked.size != 0 && (maxIndex == -1 || picked.size >= maxIndex)) {
                        val top = picked.removeAt(0)
                        pool.add(top)
                    }
                    first = false
                } else {
                    val top = picked.removeAt(0)
                    pool.add(top)
                }
            }
        }
        return value
    }
}
