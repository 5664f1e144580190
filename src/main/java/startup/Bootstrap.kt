package startup

import rs.core.print

/**
 * The window's content starts here, once per process; it only records that the start happened.
 */
object Bootstrap {
    var isInitialized = false
        private set

    fun initialize() {
        if (isInitialized) return
        isInitialized = true
        print("Bootstrap.initialize()")
    }
}
