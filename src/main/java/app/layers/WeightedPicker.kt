/*
 * Returns one item's second value, with probability proportional to its first value read as a
 * Number; the total weight is summed once at construction, and the last item catches float
 * rounding.
 */
package app.layers

import kotlin.random.Random

class WeightedPicker(private vararg val items: Pair<*, *>) {
    private val totalWeight: Float = items.sumOf {
        (it.first as Number).toFloat().toDouble()
    }.toFloat()

    private fun pickIndex(): Int {
        var item = Random.nextFloat() * totalWeight

        for (i in items.indices) {
            val weight = (items[i].first as Number).toFloat()
            item -= weight
            if (item <= 0.0f) {
                return i
            }
        }

        return items.size - 1
    }

    fun pick(): Any? {
        return items[pickIndex()].second
    }
}
