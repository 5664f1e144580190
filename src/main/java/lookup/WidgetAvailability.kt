package lookup

/**
 * Finds a widget that is ready: the check is shown each item in turn as its target.
 */
object WidgetAvailability {
    /** The first item the check finds ready, or null when none is (or there are none). */
    @JvmStatic
    fun <T> check(items: List<T?>, check: Check): T? {
        for (item in items) {
            if (item == null) continue
            check.target = item
            if (check.isWidgetReady) return item
        }
        check.target = null
        return null
    }

    abstract class Check {
        /** The item being checked. */
        var target: Any? = null

        abstract val isWidgetReady: Boolean
    }
}
