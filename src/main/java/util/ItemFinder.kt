package util

/**
 * Finds the first element of a list that a matcher accepts.
 */
object ItemFinder {
    /**
     * Sees one element at a time in element and tells whether it is the one sought.
     */
    abstract class Matcher {
        @JvmField
        protected var element: Any? = null

        protected abstract fun matches(): Boolean

        fun accepts(element: Any?): Boolean {
            this.element = element
            return matches()
        }
    }

    /**
     * The index of the first element the matcher accepts, or -1 when none does.
     */
    @JvmStatic
    fun indexOf(list: List<*>, matcher: Matcher): Int {
        for (i in list.indices) {
            if (matcher.accepts(list[i])) {
                return i
            }
        }
        return -1
    }
}
