package collections

/**
 * Small helpers over lists.
 */
object ListUtils {

    /**
     * A job run once per list item; the item is set before each run.
     */
    abstract class Task<T> {
        @Suppress("UNCHECKED_CAST")
        var item: T = null as T

        abstract fun run()
    }

    /**
     * Throws NoSuchElementException on an empty list.
     */
    @JvmStatic
    fun <T> first(list: List<T>): T = list.first()

    @JvmStatic
    fun <T> of(vararg items: T): List<T> = items.toList()

    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> asList(items: Array<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> createList(items: Array<T>): MutableList<T> = items.toMutableList()

    @JvmStatic
    fun <T> empty(): List<T> = emptyList()

    /**
     * -1 when the item is not in the list.
     */
    @JvmStatic
    fun <T> indexOfItem(list: List<T>, item: T): Int = list.indexOf(item)

    @JvmStatic
    fun <T> runEach(list: List<T>, task: Task<T>) {
        for (item in list) {
            task.item = item
            task.run()
        }
    }
}
