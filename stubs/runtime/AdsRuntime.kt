package runtime

import rs.core.p

/**
 * A stand-in for the ads SDK runtime (the mobile ads library the monetized build starts after its
 * networks). Nothing is loaded; it only records that the runtime was started.
 */
object AdsRuntime {
    private var initialized = false

    fun init() {
        if (initialized) {
            return
        }
        initialized = true
        p("AdsRuntime", "init")
    }
}
