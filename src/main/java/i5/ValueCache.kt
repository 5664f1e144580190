package i5

/**
 * A small cache of values by key that forgets the oldest entry on evict; [capacity] is the size
 * its owner keeps it at.
 */
class ValueCache(val capacity: Int) {
    private val map = LinkedHashMap<Any, Any?>()

    fun get(key: Any): Any? = map[key]

    fun put(key: Any, value: Any?) {
        map[key] = value
    }

    fun size(): Int = map.size

    /** Removes the oldest entry. */
    fun evict() {
        val it = map.keys.iterator()
        if (it.hasNext()) {
            it.next()
            it.remove()
        }
    }
}
