package util

/**
 * Looks items up in a list by a predicate that reads the item under test from [Predicate.item].
 */
object CollectionUtil {
    abstract class Predicate<T> {
        var item: T? = null

        abstract fun test(): Boolean
    }

    /**
     * The first item of [list] the predicate accepts, or null (also for a null list).
     */
    @JvmStatic
    fun <T> find(list: Iterable<T>?, predicate: Predicate<T>): T? {
        if (list == null) return null
        for (x in list) {
            predicate.item = x
            if (predicate.test()) return x
        }
        return null
    }
}
