package k4

import java.util.concurrent.atomic.AtomicInteger

/**
 * The atomic counter the request queue makes with `a(initial)`: `a()` adds one and returns the
 * new count.
 */
object a_2 {
    class Counter(initial: Int) {
        private val value = AtomicInteger(initial)

        fun a(): Int = value.incrementAndGet()
    }

    @JvmStatic
    fun a(initial: Int): Counter = Counter(initial)
}
