package o3

/**
 * Map helpers for the Java files.
 */
object j0_2 {
    /**
     * A new map holding the given entries, in their order.
     */
    @JvmStatic
    fun <K, V> j(vararg pairs: Pair<K, V>): Map<K, V> = linkedMapOf(*pairs)

    /**
     * A mutable copy of the map, in its order.
     */
    @JvmStatic
    fun <K, V> t(map: Map<out K, V>): MutableMap<K, V> = LinkedHashMap(map)
}
