package startup

import rs.core.print

/**
 * The window's content starts here, once per process: the first commit names the call and holds no
 * work for it, so it only records that the start happened.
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
