package o3

/**
 * Set helpers for the sheets' shader options.
 */
object p0_2 {
    /**
     * An empty set (no shader options).
     */
    @JvmStatic
    fun <T> d(): Set<T> = emptySet()
}
