package adnetworks

import rs.core.p

/**
 * A stand-in for the ad networks' SDK start-up (the mediation networks the monetized build
 * initializes once at start). No network is reached; it only records that start-up was asked for.
 */
object AdNetworks {
    private var initialized = false

    fun init() {
        if (initialized) {
            return
        }
        initialized = true
        p("AdNetworks", "init")
    }
}
