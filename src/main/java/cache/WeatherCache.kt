package cache

/** Whether weather answers are kept in the cache (the Host turns it on at start). */
object WeatherCache {
    @JvmField
    var isEnabled = false
}
